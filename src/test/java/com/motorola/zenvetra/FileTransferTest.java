package com.motorola.zenvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import api.Api;
import api.FileTransferCallback;

import app.connect.service.FileExServiceHelper;
import app.filesend.ui.SendFilesStateCacheViewModel;

import com.google.gson.JsonObject;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.files.FileTransferForegroundService;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Random;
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

/** File transfer with a PC (issue 10): the share sheet, sends and receives, with the PC over loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private Application app;
    private PcPeer pc;

    @BeforeClass
    public static void forgetEarlierApps() {
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        app = Host.setUp();
        pc = new PcPeer("Desk-PC");
    }

    @After
    public void tearDown() {
        pc.close();
        Host.forgetSingletons();
    }

    /** Waits for the condition while the main looper runs (its clock moves 10 ms a turn). */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next message of the PC whose data has the command, skipping others. */
    private JsonObject nextCmd(int cmd) {
        for (PcPeer.Msg m = pc.next(10000); m != null; m = pc.next(10000)) {
            JsonObject data = m.json().getAsJsonObject("data");
            if (data != null && data.has("cmd") && data.get("cmd").getAsInt() == cmd) {
                return data;
            }
        }
        throw new AssertionError("no cmd " + cmd);
    }

    /** A file shared from another app: a content Uri of the app's FileProvider over a file with these bytes. */
    private Uri shared(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), "shared/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(app, "com.motorola.zenvetra.files", file);
    }

    /** The PC's BLE advertisement (version 1, laptop, file exchange) as the app's scan gets it. */
    private void advertise() {
        byte[] id = Base64.getDecoder().decode(pc.nonceId);
        byte[] name = pc.name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(3);
        ad.write(0x03);
        ad.write(0x46);
        ad.write(0x52);
        ad.write(7 + id.length);
        ad.write(0x16);
        ad.write(0x46);
        ad.write(0x52);
        ad.write(0x10);
        ad.write(0x21);
        ad.write(0x10);
        ad.write(0x00);
        ad.write(id, 0, id.length);
        ad.write(1 + name.length);
        ad.write(0x09);
        ad.write(name, 0, name.length);
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"),
                ScanRecord.parseFromBytes(ad.toByteArray()), -50, System.nanoTime());
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettingsAll.ALL, result);
        }
    }

    private static final class ScanSettingsAll {
        static final int ALL = 1;
    }

    /** Shares the Uris to the app as the share sheet does, and shows the PC nearby. */
    private SendFilesTransferActivity share(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(SendFilesTransferActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<SendFilesTransferActivity> controller =
                Robolectric.buildActivity(SendFilesTransferActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        Host.idle();
        advertise();
        SendFilesTransferActivity activity = controller.get();
        await(() -> card(activity) != null);
        return activity;
    }

    private static View card(SendFilesTransferActivity activity) {
        RecyclerView.ViewHolder holder = activity.SendFilesLayoutBinding.list.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    private DeviceBean sendState() {
        return FileExServiceHelper.getInstance(app).viewModel2.getCache2(pc.nonceId);
    }

    @Test
    public void sharedFilesGoToTheTappedPc() throws Exception {
        pc.openService(app, 2, "{}");
        byte[] photo = new byte[300000];
        new Random(1).nextBytes(photo);
        byte[] note = "meeting notes".getBytes(StandardCharsets.UTF_8);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("photo.jpg", photo));
        uris.add(shared("notes.txt", note));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        SendFilesTransferActivity activity = share(intent);
        assertEquals(View.VISIBLE, activity.SendFilesLayoutBinding.badge.getVisibility());
        assertEquals(View.GONE, activity.SendFilesLayoutBinding.card.getVisibility());

        card(activity).performClick();
        JsonObject hello = nextCmd(1);
        await(() -> sendState().getState() == 3);
        Host.runStartedServices();
        assertNotNull(shadowOf((android.app.Service) Host.service(FileTransferForegroundService.class)).getLastForegroundNotification());

        File inbox = new File(app.getFilesDir(), "pc-inbox");
        CompletableFuture<Integer> pulled = new CompletableFuture<>();
        Api.fileTransfer_DownloadEx(inbox.getPath(), "127.0.0.1", hello.get("fingerprint").getAsString(), "",
                hello.get("port").getAsInt(), new FileTransferCallback() {
                    @Override public void onStart(String requestId, int type, long totalSize) {}
                    @Override public boolean onRequest(String requestId, int type, String requestInfo) {
                        return true;
                    }
                    @Override public void onProgress(String requestId, int type, long totalSize, long done) {}
                    @Override public void onComplete(String requestId, int type, long totalSize) {
                        pulled.complete(0);
                    }
                    @Override public void onFailure(String requestId, int type, int code, String info) {
                        pulled.complete(code);
                    }
                });
        assertEquals(0, (int) pulled.get(20, TimeUnit.SECONDS));
        assertArrayEquals(photo, Files.readAllBytes(new File(inbox, "photo.jpg").toPath()));
        assertArrayEquals(note, Files.readAllBytes(new File(inbox, "notes.txt").toPath()));

        await(() -> sendState().getState() == 6);
        await(() -> activity.adapter.getItemCount() == 1
                && ((app.filesend.ui.SendFilesAdapter.ItemViewHolder) activity.SendFilesLayoutBinding.list
                        .findViewHolderForAdapterPosition(0)).binding.fourthCard.getVisibility() == View.VISIBLE);
        int notificationId = sendState().getRequestId().hashCode() + 3001;
        assertNotNull(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(notificationId));
        File temp = new File(app.getExternalCacheDir(), "temp_file_transfer_folder/" + sendState().getParentFolder());
        await(() -> !temp.exists());
    }
}
