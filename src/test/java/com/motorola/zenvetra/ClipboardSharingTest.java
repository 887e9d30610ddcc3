/*
 * Runs clipboard sharing end to end in Robolectric: a simulated PC (PcPeer) pairs and opens
 * service 9, then exchanges JSON messages whose data holds a msgId and a body. The tests check
 * what RemoteClipboardManager, the clipboard monitor service, the photo job, notifications and the
 * Api file-transfer engine do in reply. Host.forgetSingletons runs before the class and after
 * every test, and Host.setUp gives each test a fresh app, so no session or manager state carries
 * over between tests. The helpers next and await poll with a 10-second limit while the main looper
 * is idled, so the test thread can watch work that runs on background threads.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;

import api.Api;
import api.SendFilesCallback;

import app.connect.service.RdpServiceHelper;
import app.connect.service.RemoteClipboardManager;
import app.device.connect.ui.MainFragment;
import app.util.CommonUtils;
import app.device.connect.ui.OverlayPermissionFragment;
import app.device.connect.ui.ReadyForSettingsFragment;

import com.google.gson.JsonObject;
import com.motorola.readyforassist.clipboard.ClipboardMonitorService;
import com.motorola.readyforassist.clipboard.PhotosContentJob;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;
import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;
import com.motorola.zenvetra.ui.activities.ReadyForSettingActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Instant clipboard sharing with a PC (issue 9), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardSharingTest {
    /**
     * The application from Host.setUp for the current test; the static RemoteClipboardManager
     * calls and the system-service lookups all go through it.
     */
    private Application app;

    @BeforeClass
    public static void forgetEarlierApps() {
        // Drops singletons left by test classes that ran earlier in the same JVM, so the first
        // test here does not inherit their managers or sessions.
        Host.forgetSingletons();
    }

    @After
    public void tearDown() {
        // Resetting after every test stops one test's sessions, managers or engine state from
        // reaching the next.
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        // The app alone, as when a PC connects in the background; the tests that show a screen open it.
        app = Host.setUp();
        // Creates the services the app asked to start during setup, as the system would, so a PC
        // can connect with no screen shown.
        Host.runStartedServices();
    }

    /**
     * Returns the first attached fragment of the type; get() throws NoSuchElementException when
     * none is attached, so a missing fragment fails the test instead of yielding null.
     */
    private static <T> T fragment(FragmentActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get());
    }

    @Test
    public void serviceScreenAndSettingsSwitchSetTheSharingSettingAndOfferOverlayPermission() {
        ReadyForMainActivity main = Host.mainScreen().get();
        // The tile click starts an activity whose intent must carry service_type 2; the service
        // screen is then built from that same intent.
        fragment(main, MainFragment.class).binding.floatToolTile.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("service_type", -1));
        ActivityController<ReadyForServiceActivity> controller = Robolectric.buildActivity(ReadyForServiceActivity.class, open).setup();
        ReadyForServiceActivity screen = controller.get();
        OverlayPermissionFragment overlay = fragment(screen, OverlayPermissionFragment.class);
        Switch toggle = overlay.binding.toggle;
        // The switch has to match the stored setting, whatever a fresh app stores.
        assertEquals(RemoteClipboardManager.isSharingEnabled(app), toggle.isChecked());

        // Turning the switch on both enables sharing app-wide and shows the overlay-permission
        // card, since overlay permission has not been granted yet.
        toggle.performClick();
        assertTrue(RemoteClipboardManager.isSharingEnabled(app));
        assertEquals(View.VISIBLE, overlay.binding.card.getVisibility());
        overlay.binding.label.performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(screen).getNextStartedActivity().getAction());
        // Granting the permission and then cycling pause and resume makes the screen check it
        // again, after which the card is hidden.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(View.GONE, overlay.binding.card.getVisibility());

        // The settings screen is opened from the main screen's toolbar; its switch reads the
        // setting enabled above, and a click turns it off.
        main.findViewById(R.id.toolbar_settings).performClick();
        ReadyForSettingActivity settings = Robolectric.buildActivity(ReadyForSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Switch instantSharing = fragment(settings, ReadyForSettingsFragment.class).binding.sharingSwitch;
        assertTrue(instantSharing.isChecked());
        instantSharing.performClick();
        assertFalse(RemoteClipboardManager.isSharingEnabled(app));
    }

    /** Pairs a PC and opens its clipboard service (9), announcing the given clipboard version. */
    private PcPeer connectPc(int clipboardVersion) {
        PcPeer pc = new PcPeer("PC-clip");
        pc.pair(app);
        // The device block gives the nonce id, real id and name, and serviceVersions maps service
        // 9 to the version under test; that number decides whether a session follows.
        pc.openService(app, 9, "{\"device\":{\"deviceId\":\"" + pc.nonceId + "\",\"realDeviceId\":\"" + pc.realId
                + "\",\"deviceName\":\"" + pc.name + "\"},\"serviceVersions\":{\"9\":" + clipboardVersion + "}}");
        return pc;
    }

    private static String clip(int msgId, String body) {
        // The body is spliced in raw, so it must already be JSON: clip(1, "{\"version\":3}") gives
        // {"msgId":1,"body":{"version":3}}.
        return "{\"msgId\":" + msgId + ",\"body\":" + body + "}";
    }

    /** The data of the next message the PC gets for a service, skipping the phone's others; null if none comes. */
    private static JsonObject next(PcPeer pc, int serviceId, long timeoutMs) {
        // Messages for other services are dropped, and each pc.next call waits up to timeoutMs on
        // its own, so the total wait can run past timeoutMs while unrelated messages keep
        // arriving.
        for (PcPeer.Msg m; (m = pc.next(timeoutMs)) != null; ) {
            JsonObject json = m.json();
            if (json.has("serviceId") && json.get("serviceId").getAsInt() == serviceId) {
                return json.getAsJsonObject("data");
            }
        }
        return null;
    }

    private static JsonObject next(PcPeer pc, int serviceId) {
        // Steps that must produce a reply use a 10-second wait and fail if nothing arrives.
        JsonObject data = next(pc, serviceId, 10000);
        assertNotNull("no message for service " + serviceId, data);
        return data;
    }

    private static void await(BooleanSupplier condition) {
        // Gives the condition 10 seconds, checking every 20 ms; Host.idle lets work posted to the
        // main looper run between checks, and an interrupt becomes a test failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private RemoteClipboardManager manager() {
        return RemoteClipboardManager.getInstance(app);
    }

    private String primaryText() {
        ClipData data = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        // Null when the clipboard holds nothing; otherwise the first item's text through
        // String.valueOf, so an item with no text yields the string "null".
        return data == null ? null : String.valueOf(data.getItemAt(0).getText());
    }

    /** The PC's side of the file-transfer engine: its callback, completed with the total size or failed. */
    static class Transfer extends CompletableFuture<Long> implements SendFilesCallback {
        /**
         * Only the final outcome matters to these tests, so readiness, start and progress are
         * ignored.
         */
        @Override public void onReady(String deviceId, String fingerprint, String authKey, long port) {}
        @Override public void onStart(String requestId, int type, long totalSize) {}
        @Override public boolean onRequest(String requestId, int type, String requestInfo) {
            // Accepting every request keeps the engine from waiting on a decision.
            return true;
        }
        @Override public void onProgress(String requestId, int type, long totalSize, long completedSize) {}
        @Override public void onComplete(String requestId, int type, long totalSize) {
            // Completing with the total size lets the test block on get() until the transfer ends.
            complete(totalSize);
        }
        @Override public void onFailure(String requestId, int type, int errorCode, String errorInfo) {
            // A failure surfaces from get() as an ExecutionException wrapping an AssertionError
            // with the engine's code and text.
            completeExceptionally(new AssertionError(errorCode + " " + errorInfo));
        }
    }

    @Test
    public void pcWithClipboardVersionGetsASessionThatNegotiatesAndEndsWhenThePcCloses() throws Exception {
        // The main list is opened before the PC connects so its adapter can be watched for the new
        // device.
        MainFragment list = fragment(Host.mainScreen().get(), MainFragment.class);
        PcPeer pc = connectPc(3);
        // The PC announces version 3 and the phone confirms with msgId 2 and version 2, settling
        // on 2 rather than echoing the PC's 3.
        pc.sendJson(9, clip(1, "{\"version\":3}"));
        JsonObject confirm = next(pc, 9);
        assertEquals(2, confirm.get("msgId").getAsInt());
        assertEquals(2, confirm.getAsJsonObject("body").get("version").getAsInt());
        // The session is keyed by the PC's nonce id, while the device list holds its real id.
        assertTrue(manager().clientsByDevice.containsKey(pc.nonceId));
        await(() -> list.adapter.deviceIds.contains(pc.realId));

        // Closing the PC's service connection must remove both the session and the list entry.
        pc.service.closeBlocking();
        await(() -> manager().clientsByDevice.isEmpty() && list.adapter.deviceIds.isEmpty());
        pc.close();
    }

    @Test
    public void rdpConnectionGetsASessionThatStartsTheNegotiation() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PcPeer pc = new PcPeer("PC-RDP");
        // The RDP PC opens service 1 without pairing; its first reply is read and discarded so
        // later reads see only new messages.
        pc.openService(app, 1, "{\"cmd\":0,\"device\":{\"deviceName\":\"PC-RDP\",\"realDeviceId\":\"" + pc.realId + "\"}}");
        next(pc, 1);
        // A loopback ServerSocket on a free port (0 lets the OS choose, backlog 1) receives the
        // phone's RDP connection.
        try (ServerSocket rdpPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pc.sendJson(1, "{\"cmd\":2,\"port\":" + rdpPort.getLocalPort() + "}");
            RdpServiceHelper rdp = RdpServiceHelper.getInstance(app);
            // The helper reports CONNECTING once it has the port; services are then run so the
            // connection proceeds, and accept() blocks until the phone connects.
            await(() -> rdp.viewModel.progressLiveData.getValue() == RdpServiceHelper.ConnectState.CONNECTING);
            Host.runStartedServices();
            rdpPort.accept();
            await(() -> rdp.connectState == RdpServiceHelper.ConnectState.CONNECTED);
            // Once connected, the phone itself opens the clipboard negotiation with msgId 1 and
            // version 2; the PC's msgId 2 answer is what adds it to deviceIds.
            JsonObject nego = next(pc, 9);
            assertEquals(1, nego.get("msgId").getAsInt());
            assertEquals(2, nego.getAsJsonObject("body").get("version").getAsInt());
            pc.sendJson(9, clip(2, "{\"version\":2}"));
            await(() -> manager().deviceIds.contains(pc.nonceId));
        }
        pc.close();
    }

    @Test
    public void clipboardVersionBelowTwoGetsNoSession() {
        PcPeer pc = connectPc(1);
        pc.sendJson(9, clip(1, "{\"version\":1}"));
        // With clipboard version 1 the phone must stay silent on service 9 for 1.5 seconds and
        // create no session.
        assertNull(next(pc, 9, 1500));
        assertTrue(manager().clientsByDevice.isEmpty());
        pc.close();
    }

    @Test
    public void localCopiesReachThePcAndItPullsFilesAndNewPhotosThroughTheEngine() throws Exception {
        // Sharing is on before the PC connects, so the monitor service is started once the
        // transfer engine is initialised.
        RemoteClipboardManager.setSharingEnabled(app, true);
        PcPeer pc = connectPc(2);
        await(() -> manager().fexInitialized);
        Host.runStartedServices();
        assertTrue(Host.services.containsKey(ClipboardMonitorService.class));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

        // A text copy reaches the PC as msgId 3 with the text in body.text.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "hello PC"));
        JsonObject notify = next(pc, 9);
        assertEquals(3, notify.get("msgId").getAsInt());
        assertEquals("hello PC", notify.getAsJsonObject("body").get("text").getAsString());

        File copied = new File(app.getFilesDir(), "copied.txt");
        Files.write(copied.toPath(), "file from the phone".getBytes(StandardCharsets.UTF_8));
        // Copying a file Uri announces only a fileList with the phone-side path; no bytes move
        // yet.
        clipboard.setPrimaryClip(ClipData.newRawUri("file", Uri.fromFile(copied)));
        JsonObject body = next(pc, 9).getAsJsonObject("body");
        assertEquals(copied.getPath(), body.getAsJsonArray("fileList").get(0).getAsJsonObject().get("path").getAsString());
        // The PC asks for the file with msgId 4 and the clipId from the announcement.
        pc.sendJson(9, clip(4, "{\"clipId\":" + body.get("clipId").getAsInt() + "}"));
        // The phone answers on service 2 with cmd 1 for service 9, giving the engine's port and
        // fingerprint that the download below connects to.
        JsonObject ready = next(pc, 2);
        assertEquals(1, ready.get("cmd").getAsInt());
        assertEquals(9, ready.get("serviceId").getAsInt());
        File pcFolder = Files.createTempDirectory("pc").toFile();
        Transfer download = new Transfer();
        // The PC downloads over loopback with the announced fingerprint and an empty key; get()
        // waits up to 10 seconds for onComplete.
        Api.fileTransfer_DownloadEx(pcFolder.getPath(), "127.0.0.1", ready.get("fingerprint").getAsString(), "",
                ready.get("port").getAsInt(), download);
        download.get(10, TimeUnit.SECONDS);
        assertEquals("file from the phone", new String(Files.readAllBytes(new File(pcFolder, "copied.txt").toPath())));

        // The pending job with id 9 is triggered by changes under the external images Uri, so new
        // photos can be offered.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(9);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, job.getTriggerContentUris()[0].getUri());
        ContentValues newPhoto = new ContentValues();
        newPhoto.put(MediaStore.MediaColumns.DISPLAY_NAME, "new.jpg");
        newPhoto.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newPhoto);
        // The job is run directly with a JobParameters whose job id is 9 and whose triggered Uris
        // are just the inserted photo, as the scheduler would deliver them.
        Robolectric.buildService(PhotosContentJob.class).create().get().onStartJob(new JobParameters(null, null, 9,
                null, null, null, 0, false, false, false, new Uri[] {photo}, null, null));
        String path = next(pc, 9).getAsJsonObject("body").getAsJsonArray("fileList").get(0).getAsJsonObject()
                .get("path").getAsString();
        // The announced path is the photo's file under Pictures, named from the inserted display
        // name.
        assertTrue(path, path.contains("/Pictures/new"));
        pc.close();
    }

    @Test
    public void pcCopiesReachThePhoneClipboardCutAtTheLimitAndItsFilesAreSavedFromTheNotification() throws Exception {
        PcPeer pc = connectPc(2);
        // Incoming messages are ignored until a session exists, so the test waits for one.
        await(() -> !manager().clientsByDevice.isEmpty());
        // 100005 characters, five over the limit: the clipboard ends up holding exactly 100000,
        // and a toast formatted with 100000 reports the cut.
        String longText = new String(new char[100005]).replace('\0', 'x');
        pc.sendJson(9, clip(3, "{\"clipId\":7,\"text\":\"" + longText + "\"}"));
        await(() -> primaryText() != null && primaryText().length() == 100000);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(2131820582, 100000), ShadowToast.getTextOfLatestToast());

        File pcFile = Files.createTempFile("pc-copy", ".txt").toFile();
        Files.write(pcFile.toPath(), "file from the PC".getBytes(StandardCharsets.UTF_8));
        pc.sendJson(9, clip(3, "{\"clipId\":8,\"fileList\":[{\"path\":\"" + pcFile.getPath() + "\"}]}"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The file offer produces notification 3010; the save action is looked up below rather
        // than tapped.
        await(() -> shadowOf(notifications).getNotification(3010) != null);
        // FLAG_NO_CREATE returns only an existing PendingIntent with this request code, action and
        // package, so the notification must already have registered it; otherwise this is null and
        // send() throws.
        PendingIntent save = PendingIntent.getBroadcast(app, 1, new Intent("com.motorola.zenvetra.action_file_save")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        save.send();
        Host.idle();
        // Saving makes the phone pull the file with msgId 4 and the offer's clipId 8.
        JsonObject pull = next(pc, 9);
        assertEquals(4, pull.get("msgId").getAsInt());
        assertEquals(8, pull.getAsJsonObject("body").get("clipId").getAsInt());

        Transfer upload = new Transfer() {
            // The PC's engine reports its port and fingerprint here, and they are passed to the
            // phone on service 2 as cmd 2 for service 9 so the phone can download.
            @Override public void onReady(String deviceId, String fingerprint, String authKey, long port) {
                pc.sendJson(2, "{\"cmd\":2,\"serviceId\":9,\"port\":" + port + ",\"fingerprint\":\"" + fingerprint + "\"}");
            }
        };
        Api.fileTransfer_SendFilesJsonAsync("[\"" + pcFile.getPath() + "\"]", pcFile.getParent(), pc.nonceId, null, upload, 1, "");
        upload.get(10, TimeUnit.SECONDS);
        // The phone saves into CommonUtils.getDownloadDir under the PC file's name; the file is
        // deleted so later tests do not find it.
        File saved = new File(CommonUtils.getDownloadDir(app), pcFile.getName());
        await(saved::exists);
        assertEquals("file from the PC", new String(Files.readAllBytes(saved.toPath())));
        saved.delete();
        pc.close();
    }

    @Test
    public void withSharingOffNothingIsSentAndTheSettingStartsAndStopsWatchingTheClipboard() {
        PcPeer pc = connectPc(2);
        await(() -> manager().fexInitialized);
        Host.runStartedServices();
        // Sharing was never enabled here, so the monitor service does not run and a copy sends
        // nothing within 1 second.
        assertFalse(Host.services.containsKey(ClipboardMonitorService.class));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("note", "private"));
        assertNull(next(pc, 9, 1000));

        RemoteClipboardManager.setSharingEnabled(app, true);
        // Enabling the setting starts the monitor service, which is then created so the next copy
        // is sent.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Host.runStartedServices();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("note", "shared"));
        assertEquals("shared", next(pc, 9).getAsJsonObject("body").get("text").getAsString());

        RemoteClipboardManager.setSharingEnabled(app, false);
        // A one-element array lets the lambda record the stopped-service intent for the assertion
        // after the wait.
        Intent[] stopped = new Intent[1];
        await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(ClipboardMonitorService.class.getName(), stopped[0].getComponent().getClassName());
        pc.close();
    }
}
