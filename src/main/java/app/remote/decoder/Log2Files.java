/*
 * Writes log lines asynchronously to hourly files in a readyforlog folder of the app's external
 * cache. write stamps and queues each line and starts a worker thread and a flush HandlerThread on
 * first use. The worker appends lines through the shared LogFileWriter and schedules a flush two
 * minutes out. The flush empties the buffer and calls prepareLogFile, which switches to the
 * current hour's file, deletes day-old files and splits files over 5 MiB into numbered parts.
 * LogFileWriter's monitor keeps appends apart from flushes and file switches.
 */
package app.remote.decoder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log2Files {
    private final static String TAG = "Log2Files";
    /**
     * Message code that the worker posts and FlushHandler matches; the worker keeps at most one
     * such message pending.
     */
    final static int FLUSH_MSG_EVENT = 1000;
    public Context context;
    public String logDir ;
    public Handler flushHandler;
    public HandlerThread flushThread;
    public LogFileWriter fileWriter;
    /**
     * getInstance returns this field unchanged and only logs when it is null, so callers must
     * handle null.
     */
    public static Log2Files instance;
    public volatile WorkerRunnable worker = new WorkerRunnable();
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own copy; the hour pattern
     * yields one file name per local hour.
     */
    public ThreadLocal<SimpleDateFormat> hourFormat = new ThreadLocal<SimpleDateFormat>()
    {

        @Override
        public SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy-MM-dd-HH",Locale.US);
        }
    };

    public ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        public SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.US);
        }

    };

    public class LogFileWriter
    {
        public BufferedWriter bufferedWriter;
        public String fileName;
        public File currentFile;

        /**
         * Header for a newly created file, with build details and the app's version name (left
         * empty when unavailable). It goes through appendLog like any other line.
         */
        public final void writeDeviceInfo() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n").append(">>  Device infos  >>")

                    .append("\n").append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n")

                    .append("Model       : ").append(android.os.Build.MODEL).append("\n")

                    .append("AndroidVersion    : ").append(android.os.Build.VERSION.RELEASE).append("\n")

                    .append("AndroidSDK        : ").append(android.os.Build.VERSION.SDK_INT).append("\n")


                    .append("RFA VerName    : ");
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                stringBuilder.append(packageInfo == null ? "" : ((packageInfo.versionName == null) ? "" : packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            stringBuilder.append("\n").append("<<<<<<<<<").append("\n\n");

            appendLog(stringBuilder.toString());
        }
        public LogFileWriter() {}

        // Synchronized with flushCache, so a line is never written while the file is switched.
        public synchronized void appendLog(String log) {
            // When no file is open, bufferedWriter is null, so the write throws and the line is
            // lost after the error is logged.
            try {
                bufferedWriter.write(log);
                bufferedWriter.newLine();
            } catch (Exception e) {
                Log.d(TAG,"appendLog error");
                e.printStackTrace();
            }
        }

        public boolean close()
        {
            Log.d(TAG,"close bufferedWriter=" + bufferedWriter);
            if(bufferedWriter != null){
                try{
                    bufferedWriter.flush();
                    bufferedWriter.close();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            // All three fields are cleared even if flush or close failed. A null fileName makes
            // the next prepareLogFile see a name change and reopen.
            bufferedWriter = null;
            fileName = null;
            currentFile = null;
            return true;
        }

        public boolean openLogFile(File file)
        {
            boolean newFile = false;
            fileName = file.getName();
            currentFile = file;
            if (!currentFile.exists())
            {
                try
                {
                    File parentFile = currentFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    currentFile.createNewFile();
                    newFile = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    close();
                    return false;
                }
            }
            try
            {
                Log.d(TAG,"openLogFile ,new BufferedWriter");
                // Opened in append mode, so reopening an hour's existing file continues it; the
                // device header is written only when this call created the file.
                bufferedWriter = new BufferedWriter(new FileWriter(currentFile, true));
                if(newFile)
                {
                    writeDeviceInfo();
                }

                return true;

            }
            catch (Exception e)
            {
                e.printStackTrace();
                close();
                return false;
            }
        }
    }
    public class WorkerRunnable implements Runnable
    {
        public volatile boolean started = false;
        public Thread workerThread;

        // lets FlushHandler reach the enclosing Log2Files
        Log2Files getOwner()
        {
            return Log2Files.this;
        }

        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    // take blocks until an entry arrives. The queue is unbounded, so write never
                    // waits for space.
                    LogEntry entry = queue.take();
                    if(entry == null)
                    {
                        break;
                    }
                    writeLog(Log2Files.this,entry.timestamp,entry.tag,entry.message);
                    if(flushHandler != null && !flushHandler.hasMessages(FLUSH_MSG_EVENT))
                    {
                        // 60 * 2 * 1000 = 120000 ms, so buffered lines reach disk about two
                        // minutes after the first unflushed one. The hasMessages check keeps later
                        // writes from stacking more flushes.
                        flushHandler.sendEmptyMessageDelayed(FLUSH_MSG_EVENT,60 * 2 * 1000);
                        Log.d(TAG,"WorkerRunnable send hasmessages FLUSH_MSG_EVENT");

                    }
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
                // An interrupt ends the loop. started is cleared under the same lock write reads
                // it with, and whatever the buffer holds is flushed.
                synchronized (this)
                {
                    started = false;
                }
                flushCache(Log2Files.this);
                Log.d(TAG,"WorkerRunnable ,stop runing");
            }
        }

        public BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();
    }

    public static class LogEntry
    {

        /**
         * Captured by write on the caller's thread, so each line shows when it was logged, not
         * when the worker reached it.
         */
        public long timestamp;
        public String tag;
        public String message;
        public LogEntry(long timestamp, String tag, String message)
        {
            this.timestamp = timestamp;
            this.tag = tag;
            this.message = message;
        }
    }

    public Log2Files(Context context)
    {
        this.context = context;
        fileWriter = new LogFileWriter();
        logDir = new File(context.getExternalCacheDir().getAbsolutePath(),"readyforlog").getPath();
        // The flush thread is only created here and write starts it on first use, while
        // prepareLogFile opens the current hour's file right away.
        flushThread = new HandlerThread("flushHandlerthread" );
        prepareLogFile();//First time prepare


    }

    public static void writeLog(Log2Files log2Files, long timestamp, String tag, String message)
    {
        SimpleDateFormat timeFormat = log2Files.timeFormat.get();
        // The zone is set on every call, so a change of the default zone shows in later lines.
        // Each line reads time:tag:message.
        timeFormat.setTimeZone(TimeZone.getDefault());

        String fileText = timeFormat.format(new Date(timestamp)) + ":" + tag + ":" + message;
        log2Files.fileWriter.appendLog(fileText);
    }

    public static Log2Files getInstance()
    {
        if(instance == null)
        {
            Log.d(TAG,"please first init this instance");
        }
        return instance;
    }

    public final void prepareLogFile()
    {
        long currentTimeMillis = System.currentTimeMillis();
        String fileNameString = fileWriter.fileName;
        //日志按小时分文件
        String fileDateString;
        // A new hour gives a different file name than the open one, which forces the switch below.
        SimpleDateFormat hourFormat = this.hourFormat.get();
        hourFormat.setTimeZone(TimeZone.getDefault());
        fileDateString = hourFormat.format(new Date(System.currentTimeMillis()));

        //如果closed说明这个文件操作可能被异常关闭或者根本不存在
        boolean fileClosed = fileWriter.bufferedWriter == null || !fileWriter.currentFile.exists();

        //写入的文件名字和需要最新的文件名字不同则需要去更新他
        //重新准备这个文件输出流
        Log.d(TAG,"doWriteFilePrepare lastOpenedFileName="
                + fileNameString + ",new file=" + fileDateString + ",isWriterClosed:" + fileClosed);

        //文件名不合法，直接结束，不需要操作
        if (fileDateString == null
                || fileDateString.trim().length() == 0
                )
        {
            Log.d(TAG,"doWriteFilePrepare, null newLogFileName =" + fileDateString);
            return;
        }
        //上次打开文件的名字和需要写入的名字不同|或者肯定需要操作的
        if ((!fileDateString.equals(fileNameString))
                || (fileClosed))
        {
            // Entered when the hour changed, when no writer is open, or when the open file was
            // deleted from disk. Closing first flushes the old writer.
            fileWriter.close();
            {
                //进行一次遍历，删除所有超过一天的文件
                File logDirFileObj = new File(logDir);
                File fileArray[] = logDirFileObj.listFiles();
                if (fileArray != null)
                {
                    for (File tmpfile : fileArray)
                    {
                        long fileAgeMs;
                        currentTimeMillis = System.currentTimeMillis();
                        long lastModifiedMs = tmpfile.lastModified();
                        // Age is now minus last modification. A file last written 25 hours ago
                        // exceeds DAY_IN_MILLIS and is deleted, while one from 3 hours ago stays;
                        // numbered parts are swept the same way.
                        fileAgeMs = (currentTimeMillis - lastModifiedMs);
                        Log.d(TAG,"delOldLogs,currentTimeMs=" + currentTimeMillis +
                                ",lastModifiedMs=" + lastModifiedMs +
                                ",maintaintimesMs=" + fileAgeMs);
                        //超过一天或修改时间在未来的文件
                        if (fileAgeMs > DateUtils.DAY_IN_MILLIS || fileAgeMs < 0)
                        {
                            tmpfile.delete();
                        }
                    }
                }
            }
            //先打开,不存在就创建
            boolean openOK = fileWriter.openLogFile(new File(logDir, fileDateString));
            // If the file cannot be opened, the writer stays closed and the size check is skipped;
            // the next prepareLogFile call tries again.
            if (!openOK)
            {
                return;//【注意】直接返回了
            }
            // The numbered parts below take the name of the file just opened, not the previous
            // hour's.
            fileNameString = fileDateString;
        }
        //否则还需要检查文件是否太大
        {
            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. It is checked only when
            // prepareLogFile runs, so a file can grow past it between flushes.
            File currentLogFile = fileWriter.currentFile;
            Log.d(TAG,"doWriteFilePrepare, lastFile.length() =" +
                    currentLogFile.length());
            //进行一次文件大小检查
            if (currentLogFile.length() > (5 * 1024 * 1024))
            {
                String delString = "", newNameString = "";
                // The full file is closed and moved to a numbered name. A fresh file is then
                // opened under the plain hour name and gets a new device header.
                fileWriter.close();
                {
                    //编号已用满时，删除编号0~79的旧文件，把80~99重命名为0~19
                    int maxIndex = 100;
                    String maxFileNameString = fileNameString + "_" + (maxIndex - 1);
                    File maxIndexName = new File(logDir, maxFileNameString);
                    Log.d(TAG,"doWriteFilePrepare, maxIndexNameString =" +
                            maxFileNameString);
                    // An existing part _99 means the numbers may be used up. Dropping 0 to 79 and
                    // moving 80 to 99 down to 0 to 19 keeps the newest 20 parts and frees 20 to
                    // 99.
                    if (maxIndexName.exists())
                    {
                        for (int i = 0; i < maxIndex; i++)
                        {
                            delString = fileNameString + "_" + (i);
                            File delName = new File(logDir, delString);
                            Log.d(TAG,"doWriteFilePrepare, delString =" +
                                    delString);
                            if (i >= (maxIndex - 20))
                            {
                                newNameString = fileNameString + "_" + (i - (maxIndex - 20));
                                File newName = new File(logDir, newNameString);
                                Log.d(TAG,"doWriteFilePrepare, newNameString =" +
                                        newNameString);
                                if (delName.exists())
                                {
                                    delName.renameTo(newName);
                                }
                            }
                            else
                            {
                                if (delName.exists())
                                {
                                    delName.delete();
                                }

                            }
                        }
                    }
                }
                {
                    //把当前文件重命名为未被占用的编号
                    for (int i = 0; i < 100; i++)//don't care the actual existed file
                    {
                        newNameString = fileNameString + "_" + i;
                        File newName = new File(logDir, newNameString);
                        if (!newName.exists())
                        {
                            // Once the first rename succeeds, the current file's path no longer
                            // exists, so later renameTo calls fail and the file keeps the lowest
                            // free number: with _0 and _1 present it becomes _2.
                            currentLogFile.renameTo(newName);
                        }
                    }
                }

                {
                    //确保要会原来的位置打开文件，这是需要的
                    fileWriter.openLogFile(new File(logDir, fileNameString));
                }
            }
        }

    }

    public static void flushCache(Log2Files log2Files)
    {
        LogFileWriter fileWriter = log2Files.fileWriter;
        Log.d(TAG,"flushCache2File " );
        // If no writer is open, the flush fails and is only logged; prepareLogFile then tries to
        // open the current file.
        synchronized (fileWriter)
        {
            try
            {
                fileWriter.bufferedWriter.flush();
            }
            catch (Exception e)
            {
                Log.d(TAG,"flushCache2File error");
                e.printStackTrace();
            }
            log2Files.prepareLogFile();
        }
    }

    public void write( String tag,String content)
    {
        long timestamp = System.currentTimeMillis();

        // Double-checked start: the flag is read under the worker's lock, and only when it is
        // false is the lock taken again to create and start the threads exactly once.
        WorkerRunnable workRun = worker;
        boolean started = false;
        synchronized (workRun)
        {
            started = workRun.started;
        }
        if(!started)
        {
            Log.d(TAG,"write, workerRun.isStarted() ==false");
            synchronized (workRun)
            {
                if (!workRun.started)
                {
                    if (workRun.workerThread == null)
                    {
                        workRun.workerThread = new Thread(workRun);
                    }
                    if (flushHandler == null)
                    {
                        flushThread.start();
                        // getLooper waits until the HandlerThread's looper is ready, so the
                        // handler can be built right after start.
                        flushHandler = new FlushHandler(workRun,flushThread.getLooper());
                    }

                    workRun.workerThread.start();
                    workRun.started = true;
                }

            }
        }

        //append to msgQueue
        try
        {
            // If the thread is interrupted while queuing, the entry is dropped after the stack
            // trace is printed.
            workRun.queue.put(new LogEntry(timestamp, tag, content));
        }
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
        }

    }

}
