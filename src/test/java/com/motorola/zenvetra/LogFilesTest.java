/*
 * Checks that AppLog lines reach an hourly file below the external cache, that a file past 5 MiB
 * is renamed with a "_0" suffix while writing goes on in a new file, that old files are deleted
 * when a logger is built, and that no line is lost when that rename happens in the middle of a
 * burst. Each test gets a new application from Host.setUp, and singletons are dropped before the
 * class and after each test. flushUntil runs the logger's delayed flush so that lines reach the
 * disk.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.remote.decoder.Log2Files;
import app.util.AppLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log2Files: AppLog's lines in dated files under the external cache folder (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {
    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;

    @BeforeClass
    public static void forgetEarlierApps() {
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        app = Host.setUp();
    }

    @After
    public void tearDown() {
        Host.forgetSingletons();
    }

    /**
     * Rebuilds the expected file name from the wall clock with the pattern yyyy-MM-dd-HH, so a
     * test that runs across the turn of an hour would look at the next hour's file.
     */
    private static File currentFile(Log2Files log) {
        return new File(log.logDir, new SimpleDateFormat("yyyy-MM-dd-HH", Locale.US).format(new Date()));
    }

    /** Lets the flush that the writer schedules two minutes after a line run, until the file holds the text. */
    private static void flushUntil(Log2Files log, File file, String text) throws Exception {
        // Ten seconds of real time, checked between 50 ms sleeps, bound the wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass moves the flush thread's looper clock forward by two minutes, which runs
            // any flush already posted there with that delay.
            if (log.flushHandler != null) {
                shadowOf(log.flushThread.getLooper()).idleFor(Duration.ofMinutes(2));
            }
            // Rereads the whole file as UTF-8 on every pass, because the text may arrive only
            // after a later pass.
            if (file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
            assertTrue("not written: " + text, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void appLogLinesReachTheHoursFileInTheExternalCache() throws Exception {
        Log2Files log = Log2Files.getInstance();
        assertNotNull("made by GlobalApp.onCreate", log);
        assertEquals(new File(app.getExternalCacheDir(), "readyforlog").getPath(), log.logDir);
        AppLog.debug("LogFilesTest", "first line");
        AppLog.error("LogFilesTest", "second line");
        // Waits only for the later line; the header and the order of the two lines are then
        // checked in the same file.
        flushUntil(log, currentFile(log), "[ LogFilesTest ] - second line");
        String text = new String(Files.readAllBytes(currentFile(log).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(">>  Device infos  >>"));
        assertTrue(text.indexOf("[ LogFilesTest ] - first line") < text.indexOf("[ LogFilesTest ] - second line"));
    }

    @Test
    public void aFullFileMovesAsideAndANewOneStarts() throws Exception {
        Log2Files log = Log2Files.getInstance();
        File file = currentFile(log);
        AppLog.debug("LogFilesTest", "before");
        flushUntil(log, file, "before");
        // Pads the file to one byte past 5 MiB (5,242,881 bytes), so the next write finds it full.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.setLength(5 * 1024 * 1024 + 1);
        }
        AppLog.debug("LogFilesTest", "last of the full file");
        // The rotated file keeps the hour's name with "_0" appended.
        File aside = new File(log.logDir, file.getName() + "_0");
        // The line written just after the padding ends up in the rotated file, not the new one.
        flushUntil(log, aside, "last of the full file");
        AppLog.debug("LogFilesTest", "first of the new file");
        flushUntil(log, file, "first of the new file");
        assertTrue(aside.length() > 5 * 1024 * 1024);
        assertTrue(file.length() < 1024 * 1024);
    }

    @Test
    public void filesOlderThanADayGoWhenTheLogStarts() throws Exception {
        // Writes two files straight into the log folder before any logger is built here. They are
        // dated 2 * DAY = 172,800,000 ms and DAY / 2 = 43,200,000 ms back, on either side of the
        // one-day limit.
        File dir = new File(app.getExternalCacheDir(), "readyforlog");
        dir.mkdirs();
        File old = new File(dir, "2000-01-01-00");
        File recent = new File(dir, "recent-00");
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(recent.toPath(), "recent".getBytes(StandardCharsets.UTF_8));
        old.setLastModified(System.currentTimeMillis() - 2 * DAY);
        recent.setLastModified(System.currentTimeMillis() - DAY / 2);

        // Builds a logger directly rather than through getInstance, so the cleanup and the
        // creation of the hour's file happen inside this constructor.
        Log2Files log = new Log2Files(app);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(currentFile(log).exists());
    }

    @Test
    public void linesWrittenWhileTheFullFileMovesAsideAreKept() throws Exception {
        Log2Files log = Log2Files.getInstance();
        File file = currentFile(log);
        log.write("LogFilesTest", "start");
        flushUntil(log, file, "start");
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.setLength(5 * 1024 * 1024 + 1);
        }
        // A burst of 20,000 lines, with a forced flush at i = 10,000 while the file is already
        // over the limit, so the rotation falls in the middle of the stream.
        int count = 20000;
        for (int i = 0; i < count; i++) {
            log.write("LogFilesTest", "line " + i);
            if (i == count / 2) {
                Log2Files.flushCache(log);
            }
        }
        flushUntil(log, file, ":LogFilesTest:line " + (count - 1));
        Set<String> found = new HashSet<>();
        // Searches every file in the folder, because lines may sit in either the rotated file or
        // the new one.
        for (File each : new File(log.logDir).listFiles()) {
            for (String line : new String(Files.readAllBytes(each.toPath()), StandardCharsets.UTF_8).split("\n")) {
                int at = line.indexOf(":LogFilesTest:line ");
                if (at >= 0) {
                    // Cutting each line at the marker drops its prefix, so the set reaches 20,000
                    // only if every index from 0 to 19,999 was written somewhere.
                    found.add(line.substring(at));
                }
            }
        }
        assertEquals(count, found.size());
    }
}
