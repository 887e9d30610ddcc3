/*
 * Covers file exchange between the phone and a simulated PC: the share sheet finding the PC
 * through a synthetic BLE scan result and sending to it, the PC offering files that the phone
 * accepts or refuses, text in both directions, and the permission prompts along the way. The PC
 * speaks to the app on service 2 through PcPeer, while file bytes move through the same Api engine
 * over loopback, driven by PcSide callbacks that finish with 0 or an engine error code. setUp
 * gives each test a fresh app and PC; tearDown closes the PC, forgets singletons and removes the
 * download folder, and the sdcard tree is removed after the class. Progress is read from the send
 * cache's DeviceBean state numbers, notification ids, toasts and the activities the app starts.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import api.Api;
import api.SendFilesCallback;

import app.connect.service.FileExServiceHelper;
import app.filesend.ui.SendFilesAdapter;
import app.util.FileUtils;
import app.util.WifiSession;
import app.util.DeviceIdUtils;
import app.zenvetra.PermissionSwitchHelper;

import com.google.gson.JsonObject;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.files.EmptyFileFolderActivity;
import com.motorola.zenvetra.files.FileTransferEmptyActivity;
import com.motorola.zenvetra.files.FileTransferForegroundService;
import com.motorola.zenvetra.files.FileTransferNotifyUnpairDialogActivity;
import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** File transfer with a PC (issue 10): share sheet, sends and receives, the PC over loopback with the same engine. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Where received files land: the download folder under the "sdcard" directory set as external
     * storage in setUp.
     */
    private static final File DOWNLOADS = new File("sdcard/download/readyfor");
    private Application app;
    /**
     * A new PC per test, closed in tearDown.
     */
    private PcPeer pc;

    @BeforeClass
    public static void forgetEarlierApps() {
        Host.forgetSingletons();
    }

    /**
     * Clearing FileProvider's static sCache first drops path strategies built against the previous
     * test's app directories. External storage is then set before Host.setUp so the app sees it
     * from the start.
     */
    @Before
    public void setUp() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // the phone's external storage is the "sdcard" its download folder is written under
        ShadowEnvironment.setExternalStorageDirectory(new File("sdcard").getAbsoluteFile().toPath());
        app = Host.setUp();
        pc = new PcPeer("Desk-PC");
    }

    @After
    public void tearDown() {
        // The PC is closed before singletons are forgotten, and received files are removed so a
        // later test cannot pass on an old copy.
        pc.close();
        Host.forgetSingletons();
        FileUtils.deleteRecursively(new File("sdcard/download"));
    }

    @AfterClass
    public static void removeStorage() {
        // Runs once after the class, removing the whole external-storage tree the tests wrote.
        FileUtils.deleteRecursively(new File("sdcard"));
    }

    /** Waits for the condition while the main looper runs (its clock moves 10 ms a turn). */
    private static void await(BooleanSupplier condition) {
        // Allows 20 seconds of polling through Host.await.
        Host.await(20000, condition);
    }

    /** The next message of the PC whose data has the command, skipping the others. */
    private static JsonObject nextCmd(PcPeer peer, int cmd) {
        // Each read waits up to 10 seconds; messages without data or with another cmd are skipped,
        // and the test fails when the PC stops receiving.
        for (PcPeer.Msg m = peer.next(10000); m != null; m = peer.next(10000)) {
            JsonObject data = m.json().getAsJsonObject("data");
            if (data != null && data.has("cmd") && data.get("cmd").getAsInt() == cmd) {
                return data;
            }
        }
        throw new AssertionError("no cmd " + cmd);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the view of a notification's custom layout, as the user does in the shade. */
    private void tap(Notification notification, int viewId) {
        // Inflates the notification's custom contentView into a throwaway FrameLayout and clicks
        // the view, then idles so work posted by the click runs.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(viewId).performClick();
        Host.idle();
    }

    /** The activity the app started next, created as the system does. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Resolving through the package manager checks that the intent really reaches the expected
        // activity before it is built with setup.
        assertEquals(type.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A file shared from another app: a content Uri whose provider reports its name and size. */
    private Uri shared(String name, byte[] bytes) throws IOException {
        File file = new File(app.getCacheDir(), "shared/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // The file is written under the cache dir and exposed through the app's FileProvider
        // authority, as a sharing app would hand it over.
        Uri uri = FileProvider.getUriForFile(app, "com.motorola.zenvetra.files", file);
        // the provider's descriptors need java.io opened to Robolectric on this JVM: the bytes come as a stream
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    /** The PC's BLE advertisement (version 1, laptop, file exchange, its nonce id) reaching the app's scan. */
    private void advertise() {
        // The nonce id is Base64 text; its decoded bytes go into the record raw.
        byte[] id = Base64.getDecoder().decode(pc.nonceId);
        byte[] name = pc.name.getBytes(StandardCharsets.UTF_8);
        // The head is fixed apart from one byte computed from id.length, which keeps the record
        // consistent for any id size.
        byte[] head = {3, 0x03, 0x46, 0x52, (byte) (7 + id.length), 0x16, 0x46, 0x52, 0x10, 0x21, 0x10, 0x00};
        // Sized exactly for head, id, one length byte, one type byte and the name, so array()
        // returns the full record with no trailing zeros; the length byte counts the type byte
        // plus the name.
        byte[] ad = ByteBuffer.allocate(head.length + id.length + 2 + name.length)
                .put(head).put(id).put((byte) (1 + name.length)).put((byte) 0x09).put(name).array();
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"),
                ScanRecord.parseFromBytes(ad), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Results are delivered only once the app has a scan running, and go to every registered
        // callback.
        await(() -> !scanner.getScanCallbacks().isEmpty());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Shares to the app as the share sheet does (the intent resolves to the activity) and shows the PC nearby. */
    private ActivityController<SendFilesTransferActivity> share(Intent intent) {
        // The share intent must resolve to this activity through the manifest, as the share sheet
        // would.
        assertEquals(SendFilesTransferActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<SendFilesTransferActivity> controller =
                Robolectric.buildActivity(SendFilesTransferActivity.class, intent).setup();
        // Window focus is what triggers the activity's permission checks, as the permission tests
        // below rely on.
        controller.windowFocusChanged(true);
        Host.runStartedServices();
        advertise();
        // The PC counts as shown once the first card is bound.
        await(() -> card(controller.get()) != null);
        return controller;
    }

    private static SendFilesAdapter.ItemViewHolder card(SendFilesTransferActivity activity) {
        // The card at adapter position 0; null until the list has laid it out.
        return (SendFilesAdapter.ItemViewHolder) activity.binding.list.findViewHolderForAdapterPosition(0);
    }

    private DeviceBean sendState() {
        // The PC's DeviceBean in the send cache, keyed by its nonce id; getState() returns the
        // numbers the tests wait for.
        return FileExServiceHelper.getInstance(app).sendFilesCache.getCache(pc.nonceId);
    }

    /** The PC's side of a transfer on the same engine; the result is 0 or the engine's error code. */
    private static final class PcSide extends CompletableFuture<Integer> implements SendFilesCallback {
        /**
         * Used only by onReady, so pull passes null because a pulling PC never sends an offer.
         */
        final PcPeer peer;
        /**
         * When non-null, holds every progress callback so the test can act while a transfer is
         * under way.
         */
        final CountDownLatch pause;

        PcSide(PcPeer peer, CountDownLatch pause) {
            this.peer = peer;
            this.pause = pause;
        }

        /** Offers the files (FileEx cmd 2 with the engine's port and fingerprint). */
        @Override public void onReady(String deviceId, String fingerprint, String authKey, long port) {
            // Sends the offer to the phone on service 2 with the engine's listening port and
            // fingerprint.
            peer.sendJson(2, "{\"cmd\":2,\"port\":" + port + ",\"fingerprint\":\"" + fingerprint
                    + "\",\"device\":{\"deviceName\":\"" + peer.name + "\"}}");
        }
        @Override public boolean onRequest(String requestId, int type, String requestInfo) {
            return true;
        }
        @Override public void onStart(String requestId, int type, long totalSize) {}
        @Override public void onProgress(String requestId, int type, long totalSize, long done) {
            try {
                // The engine's progress thread waits on the latch for up to 20 seconds; after that
                // it carries on even if the latch was never released.
                if (pause != null) {
                    pause.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        @Override public void onComplete(String requestId, int type, long totalSize) {
            // Failures also complete normally, with the code, so get() returns 0 or the error code
            // instead of throwing.
            complete(0);
        }
        @Override public void onFailure(String requestId, int type, int code, String info) {
            complete(code);
        }
    }

    /** The PC pulls what the phone's hello (cmd 1) offers. */
    private static PcSide pull(JsonObject hello, File inbox, CountDownLatch pause) {
        PcSide pc = new PcSide(null, pause);
        // Downloads over loopback with the fingerprint and port from the phone's cmd 1 hello and
        // an empty key.
        Api.fileTransfer_DownloadEx(inbox.getPath(), "127.0.0.1", hello.get("fingerprint").getAsString(), "",
                hello.get("port").getAsInt(), pc);
        return pc;
    }

    private static PcSide offer(PcPeer peer, CountDownLatch pause, File file) {
        PcSide pc = new PcSide(peer, pause);
        // The PC's engine is asked to send one file, addressed to the peer's real id.
        Api.fileTransfer_SendFilesJsonAsync(new JSONArray().put(file.getPath()).toString(), "", peer.realId, null, pc, 0, "");
        return pc;
    }

    private File pcFile(String name, byte[] bytes) throws IOException {
        // Files the PC sends are kept in the app's files dir, apart from the phone's receive
        // folder.
        File file = new File(app.getFilesDir(), "pc-outbox/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 64x48 image written as PNG, so the shared file is a real image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void sharedFilesGoToTheTappedPc() throws Exception {
        // The PC opens file exchange without pairing; sending from the share sheet needs no
        // pairing here.
        pc.openService(app, 2, "{}");
        byte[] photo = random(300000);
        byte[] note = "meeting notes".getBytes(StandardCharsets.UTF_8);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("photo.jpg", photo));
        uris.add(shared("notes.txt", note));
        // A leftover temp folder that must be gone once the send completes.
        File old = new File(app.getExternalCacheDir(), "temp_file_transfer_folder/1");
        old.mkdirs();
        SendFilesTransferActivity activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).get();
        // Before a tap, the badge is visible and the card is hidden.
        assertEquals(View.VISIBLE, activity.binding.badge.getVisibility());
        assertEquals(View.GONE, activity.binding.card.getVisibility());

        // Tapping the PC's card sends cmd 1, the hello the PC pulls with, moves the send state to
        // 3 and starts the foreground service.
        card(activity).itemView.performClick();
        JsonObject hello = nextCmd(pc, 1);
        await(() -> sendState().getState() == 3);
        assertEquals(FileTransferForegroundService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Host.runStartedServices();
        Service foreground = Host.service(FileTransferForegroundService.class);
        assertTrue(!shadowOf(foreground).isForegroundStopped() && shadowOf(foreground).getLastForegroundNotification() != null);

        File inbox = new File(app.getFilesDir(), "pc-inbox");
        // The PC pulls both files; 0 means the engine completed.
        assertEquals(0, (int) pull(hello, inbox, null).get(20, TimeUnit.SECONDS));
        assertArrayEquals(photo, Files.readAllBytes(new File(inbox, "photo.jpg").toPath()));
        assertArrayEquals(note, Files.readAllBytes(new File(inbox, "notes.txt").toPath()));
        // After the transfer the state reaches 6, the card shows its fourth view, and a
        // notification with id requestId.hashCode() + 3001 appears.
        await(() -> sendState().getState() == 6 && card(activity).binding.fourthCard.getVisibility() == View.VISIBLE);
        await(() -> notifications().getNotification(sendState().getRequestId().hashCode() + 3001) != null);
        // The temp folder for this send and the older one are removed, and the service leaves the
        // foreground.
        File temp = new File(app.getExternalCacheDir(), "temp_file_transfer_folder/" + sendState().getParentFolder());
        await(() -> !temp.exists() && !old.exists() && shadowOf(foreground).isForegroundStopped());
    }

    @Test
    public void tappingTheCardMidwayCancelsTheSend() throws Exception {
        pc.openService(app, 2, "{}");
        // 16 MiB gives enough progress callbacks for the latch to hold the transfer mid-way.
        Uri movie = shared("movie.mp4", random(16 << 20));
        SendFilesTransferActivity activity = share(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, movie)).get();
        card(activity).itemView.performClick();
        CountDownLatch pause = new CountDownLatch(1);
        PcSide pulled = pull(nextCmd(pc, 1), new File(app.getFilesDir(), "pc-inbox"), pause);
        // The card shows a percentage once the send is in progress.
        await(() -> card(activity).binding.secondText.getText().toString().endsWith("%"));

        // A second tap on the card cancels, giving state 7 and the first card again.
        card(activity).itemView.performClick();
        await(() -> sendState().getState() == 7 && card(activity).binding.firstCard.getVisibility() == View.VISIBLE);
        // Releasing the PC's paused thread lets it see the phone stop, with ERROR_PEER_STOPPED,
        // and the partial file is removed.
        pause.countDown();
        assertEquals(Api.ERROR_PEER_STOPPED, (int) pulled.get(20, TimeUnit.SECONDS));
        await(() -> !new File(app.getFilesDir(), "pc-inbox/movie.mp4").exists());
    }

    @Test
    public void withoutPermissionsTheShareSheetAsksThenOpensSettingsOrCloses() throws Exception {
        // Storage or media permissions are denied: the tap asks with request code 0, and a denial
        // opens the app's system settings page.
        shadowOf(app).denyPermissions(PermissionSwitchHelper.storageOrMediaPermissions);
        ActivityController<SendFilesTransferActivity> controller = share(new Intent(Intent.ACTION_SEND)
                .setType("text/csv").putExtra(Intent.EXTRA_STREAM, shared("list.csv", new byte[] {1})));
        SendFilesTransferActivity activity = controller.get();
        card(activity).itemView.performClick();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        int[] denied = new int[PermissionSwitchHelper.storageOrMediaPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(0, PermissionSwitchHelper.storageOrMediaPermissions, denied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With the scan permissions also denied, each focus change asks again with request code 1;
        // a denial shows WifiSession's dialog, where the positive button opens settings and the
        // negative one finishes the activity.
        shadowOf(app).denyPermissions(DeviceIdUtils.permissions);
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            controller.windowFocusChanged(true);
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            denied = new int[DeviceIdUtils.permissions.length];
            java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(1, DeviceIdUtils.permissions, denied);
            AlertDialog dialog = WifiSession.instance.permissionGrantDialog;
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            Host.idle();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScanPermissionDeniedOnceIsAskedForAgainWithoutTheSettingsDialog() throws Exception {
        ActivityController<SendFilesTransferActivity> controller = share(new Intent(Intent.ACTION_SEND)
                .setType("text/csv").putExtra(Intent.EXTRA_STREAM, shared("list.csv", new byte[] {1})));
        String[] scan = DeviceIdUtils.permissions;
        // Only the first scan permission is denied, with a rationale to show; denying it again
        // leaves WifiSession.instance null, so no settings dialog is created.
        shadowOf(app).denyPermissions(scan[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(scan[0], true);
        controller.windowFocusChanged(true);
        assertEquals(1, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        int[] results = new int[scan.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        controller.get().onRequestPermissionsResult(1, scan, results);
        assertNull(WifiSession.instance);
    }

    @Test
    public void sharedTextReachesThePcOrTimesOut() {
        // Text sharing goes to a paired PC.
        pc.pair(app);
        pc.openService(app, 2, "{}");
        SendFilesTransferActivity activity = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see you at 10")).get();
        card(activity).itemView.performClick();
        // The text goes out as cmd 4 with a requestId; the PC's cmd 5 reply carrying that id gives
        // the success toast.
        JsonObject text = nextCmd(pc, 4);
        assertEquals("see you at 10", text.get("text").getAsString());
        pc.sendJson(2, "{\"cmd\":5,\"requestId\":\"" + text.get("requestId").getAsString() + "\"}");
        await(() -> "Text sent to Desk-PC".equals(ShadowToast.getTextOfLatestToast()));

        // A second send is left unanswered; 15 seconds of main-looper time later the failure toast
        // appears.
        await(() -> card(activity).binding.secondText.getVisibility() != View.VISIBLE);
        card(activity).itemView.performClick();
        nextCmd(pc, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Could not send the text to Desk-PC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedFilesAreDownloadedAndOpenedFromTheNotification() throws Exception {
        // A paired PC's offer shows notification 107; tapping it accepts and opens
        // FileTransferEmptyActivity.
        pc.pair(app);
        pc.openService(app, 2, "{}");
        byte[] bytes = random(200000);
        PcSide sent = offer(pc, null, pcFile("holiday.jpg", bytes));
        await(() -> notifications().getNotification(107) != null);
        tap(notifications().getNotification(107), R.id.file_transfer_notification);
        started(FileTransferEmptyActivity.class);
        assertEquals(0, (int) sent.get(20, TimeUnit.SECONDS));
        // The bytes land in DOWNLOADS under the sent name.
        assertArrayEquals(bytes, Files.readAllBytes(new File(DOWNLOADS, "holiday.jpg").toPath()));

        FileExServiceHelper helper = FileExServiceHelper.getInstance(app);
        // downloadState 0 means the download is done; fileNames holds the request id that the
        // completion notification's id, plus 3003, is built from.
        await(() -> helper.downloadState == 0);
        String requestId = helper.fileNames.keySet().iterator().next();
        Notification done = notifications().getNotification(requestId.hashCode() + 3003);
        tap(done, R.id.receive_open_file);
        started(EmptyFileFolderActivity.class);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Open file starts a chooser around an ACTION_VIEW intent for the file's content Uri in
        // the download folder.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.motorola.zenvetra.files/external/download/readyfor/holiday.jpg", view.getData().toString());
        tap(done, R.id.receive_open_folder);
        started(EmptyFileFolderActivity.class);
        // Open folder views the download directory as a document directory.
        assertEquals("vnd.android.document/directory", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void withDoNotDisturbTheOfferIsAskedOnScreenAndCancelStopsIt() throws Exception {
        // the settings switch for files from unpaired PCs, on
        app.getSharedPreferences("sp_file_download", 0).edit().putBoolean("file_transfer_switch", true).commit();
        // Do-not-disturb is on through zen_mode, so the offer is asked on screen in
        // Remote2TabletDNDModeActivity instead of a notification.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        pc.openService(app, 2, "{}");
        CountDownLatch pause = new CountDownLatch(1);
        // A 1 MiB file with the latch ensures the download is still running when the cancel is
        // tapped.
        PcSide sent = offer(pc, pause, pcFile("backup.zip", random(1 << 20)));
        Remote2TabletDNDModeActivity dnd = started(Remote2TabletDNDModeActivity.class).get();
        assertEquals("Desk-PC wants to send you files", dnd.binding.promptText.getText().toString());
        dnd.binding.acceptButton.performClick();
        await(() -> dnd.downloadStarted && dnd.binding.progressLayout.getVisibility() == View.VISIBLE);

        // Cancelling from the download notification stops the transfer; the PC sees
        // ERROR_PEER_STOPPED, the screen shows its failed layout and the partial file is removed.
        tap(notifications().getNotification(dnd.requestId.hashCode() + 3003), R.id.receive_cancel);
        pause.countDown();
        assertEquals(Api.ERROR_PEER_STOPPED, (int) sent.get(20, TimeUnit.SECONDS));
        await(() -> dnd.binding.failedLayout.getVisibility() == View.VISIBLE);
        await(() -> !new File(DOWNLOADS, "backup.zip").exists());
        dnd.binding.closeButton.performClick();
        assertTrue(dnd.isFinishing());
    }

    @Test
    public void offersAreRefusedForUnpairedPcsDenialAndNoAnswerIn60Seconds() throws Exception {
        PcPeer stranger = new PcPeer("Other-PC");
        stranger.openService(app, 2, "{}");
        // An unpaired PC's offer is refused at once with cmd 6 and errorcode 312, before any
        // transfer is tried.
        stranger.sendJson(2, "{\"cmd\":2,\"port\":1,\"fingerprint\":\"00\"}");
        assertEquals(312, nextCmd(stranger, 6).get("errorcode").getAsInt());
        stranger.close();

        pc.pair(app);
        pc.openService(app, 2, "{}");
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // While the device is locked, the paired PC's offer shows notification 116 and keeps
        // remoteParams, with no 107.
        shadowOf(keyguard).setIsDeviceLocked(true);
        File file = pcFile("report.pdf", random(1000));
        PcSide denied = offer(pc, null, file);
        await(() -> notifications().getNotification(116) != null && FileExServiceHelper.getInstance(app).remoteParams != null);
        assertNull(notifications().getNotification(107));
        shadowOf(keyguard).setIsDeviceLocked(false);
        // Unlocking plus ACTION_USER_PRESENT replaces 116 with 107; cancelling there refuses the
        // offer.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> notifications().getNotification(107) != null && notifications().getNotification(116) == null);
        tap(notifications().getNotification(107), R.id.cancel_file_transfer);
        assertEquals(Api.ERROR_PEER_REFUSED, (int) denied.get(20, TimeUnit.SECONDS));
        assertNull(notifications().getNotification(107));

        shadowOf(keyguard).setIsDeviceLocked(true);
        // A second offer left unanswered while locked is refused after the 60-second limit, hence
        // the 70-second wait, and 116 is removed.
        PcSide unanswered = offer(pc, null, file);
        await(() -> notifications().getNotification(116) != null);
        assertEquals(Api.ERROR_PEER_REFUSED, (int) unanswered.get(70, TimeUnit.SECONDS));
        await(() -> notifications().getNotification(116) == null);
    }

    @Test
    public void pcTextLandsOnTheClipboardWithAReply() {
        pc.pair(app);
        pc.openService(app, 2, "{}");
        // Text sent by the PC as cmd 4 is answered with cmd 5 and placed on the clipboard.
        pc.sendJson(2, "{\"cmd\":4,\"text\":\"copied on the PC\"}");
        nextCmd(pc, 5);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        await(() -> clipboard.getPrimaryClip() != null);
        assertEquals("copied on the PC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void notPairedReplyStopsTheSendAndTellsTheUser() throws Exception {
        pc.openService(app, 2, "{}");
        SendFilesTransferActivity activity = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, shared("chart.png", png()))).get();
        // Waits until the card view is visible before tapping the PC.
        await(() -> activity.binding.card.getVisibility() == View.VISIBLE);
        card(activity).itemView.performClick();
        JsonObject hello = nextCmd(pc, 1);
        // cmd 3 with errorcode 312 stops the send at state 7 and opens the unpaired notice.
        pc.sendJson(2, "{\"cmd\":3,\"errorcode\":312}");
        ActivityController<FileTransferNotifyUnpairDialogActivity> notice = started(FileTransferNotifyUnpairDialogActivity.class);
        assertEquals(7, sendState().getState());
        notice.get().findViewById(R.id.btn_cancel).performClick();
        assertTrue(notice.get().isFinishing());
        // After the stop, pulling with the old hello fails with ERROR_IO.
        assertEquals(Api.ERROR_IO, (int) pull(hello, new File(app.getFilesDir(), "pc-inbox"), null).get(20, TimeUnit.SECONDS));
    }
}
