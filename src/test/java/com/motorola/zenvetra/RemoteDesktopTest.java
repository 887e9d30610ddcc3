/*
 * Drives the remote-desktop flow end to end under Robolectric and checks what the phone shows and
 * sends at each step. The phone's QR bitmap is decoded with ZXing to get what a PC would read. A
 * PcPeer then uses that QR's server data to open service 1 over the web socket, and a loopback
 * ServerSocket plays the PC's RDP port. The helpers depend on each other in a fixed order: trigger
 * (which opens the screen and scans the QR) must come before connect, because pc and qr are set by
 * the earlier step and read by the later one. Feature state sits in singletons (RdpServiceHelper,
 * MotoWebSocketManager, RdpAuthSession), and Host.forgetSingletons runs before the class and after
 * every test. The last test checks H264Decoder on its own against a shadow codec.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.connect.service.RdpServiceHelper;
import app.device.connect.ui.ServiceConnectedFragment;
import app.device.connect.ui.ServicePairedFragment;
import app.remote.decoder.DecoderConfig;
import app.remote.decoder.H264Decoder;
import app.remote.decoder.RdpAuthSession;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.motorola.floatwindow.FloatWindowService;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Remote desktop (issue 7): QR screen, the PC's trigger and connect, the floating session, disconnect, decoding. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pShadow.class)
public class RemoteDesktopTest {
    private Application app;
    private RdpServiceHelper helper;
    private ReadyForServiceActivity screen;
    /**
     * The JSON decoded from the QR by trigger; tests compare it with the credentials the phone
     * later sends.
     */
    private JSONObject qr;
    /**
     * The simulated PC, created only by trigger; it stays null in tests that never trigger, which
     * is why tearDown checks it.
     */
    private PcPeer pc;
    /** The PC's RDP port, and the phone's connection to it. */
    private ServerSocket rdpPort;
    /**
     * Set only by connect's accept; tests read from it and expect -1 to prove that the phone
     * closed its end.
     */
    private Socket rdpLink;

    @BeforeClass
    public static void forget() {
        // Runs once before any test, so the first test starts from the same state that every later
        // test gets from tearDown.
        Host.forgetSingletons();
    }

    @Before
    public void setUp() throws Exception {
        // Every later step uses this Application: the Wi-Fi shadow, the helper, the services and
        // the strings.
        app = Host.setUp();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Overlay permission is granted by default; the permission test turns it off before
        // triggering.
        ShadowSettings.setCanDrawOverlays(true);
        helper = RdpServiceHelper.getInstance(app);
        // Fails if a helper built with an earlier test's app was still cached, which would leave
        // the test reading stale state.
        assertSame(app, helper.context);
    }

    @After
    public void tearDown() throws Exception {
        // Each resource is null unless the test reached the step that creates it, so every close
        // is guarded.
        if (pc != null) {
            pc.close();
        }
        if (rdpPort != null) {
            rdpPort.close();
        }
        if (rdpLink != null) {
            rdpLink.close();
        }
        // The session's thread sends its last event before the next test's app exists.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("SessionState-")) {
                // Each join waits at most five seconds, so a thread that never ends slows teardown
                // but cannot hang it.
                thread.join(5000);
            }
        }
        Host.forgetSingletons();
    }

    /** Opens the remote-desktop screen from the main screen's tile. */
    private void openDesktopScreen() {
        ReadyForMainActivity main = Host.mainScreen().get();
        main.findViewById(R.id.main_desktop_tile).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The tile must ask for service type 1, the same service id that the QR's wsData and the
        // PC's messages use.
        assertEquals(1, open.getIntExtra("service_type", -1));
        screen = Robolectric.buildActivity(ReadyForServiceActivity.class, open).setup().get();
    }

    private Fragment shown() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** What the PC reads from the QR code on the screen: the auth JSON after the fixed prefix. */
    private JSONObject scanQr() throws Exception {
        // A no-op task is sent through the web-socket manager's executor and waited for, so work
        // queued there earlier gets its turn. The looper is then idled so the fragment can build
        // its QR bitmap.
        MotoWebSocketManager.getInstance(app).executor.submit(() -> { }).get();
        Host.idle();
        Bitmap bitmap = ((ServicePairedFragment) shown()).qrBitmap;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The ARGB pixels go through ZXing's binarizer and QR reader; PURE_BARCODE tells ZXing
        // that the image holds only the code, so it does not search for it within a larger scene.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(text, text.startsWith("motorolardpconnection"));
        // The prefix is followed directly by the JSON, so cutting at the prefix's length leaves
        // just the object: a text of the prefix plus {"user":...} yields {"user":...}.
        return new JSONObject(text.substring("motorolardpconnection".length()));
    }

    /**
     * Polls for up to ten seconds. Each round first idles the main looper, so callbacks posted by
     * socket threads run before the condition is checked. The 20 ms sleep gives those background
     * threads time to progress.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Host.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed and letting the loop spin
                // on.
                throw new AssertionError(e);
            }
        }
    }

    /** The data of the next service-1 message from the phone that passes the test. */
    private JsonObject reply(Predicate<JsonObject> test) {
        // Each next call waits up to ten seconds and returns null on timeout, which ends the loop.
        // Messages that do not match are consumed, so a later reply call never sees them.
        for (PcPeer.Msg m; (m = pc.next(10000)) != null; ) {
            JsonObject data = m.json().getAsJsonObject("data");
            // The serviceId check comes before getAsInt, so messages without that field are
            // skipped instead of throwing.
            if (m.json().has("serviceId") && m.json().get("serviceId").getAsInt() == 1 && test.test(data)) {
                return data;
            }
        }
        throw new AssertionError("no reply");
    }

    /** The PC scans the QR code and triggers service 1; returns the credentials the phone sends. */
    private JsonObject trigger() throws Exception {
        openDesktopScreen();
        qr = scanQr();
        JSONObject server = qr.getJSONObject("wsData");
        pc = new PcPeer("PC-RDP");
        // The wsData port and token from the QR let the PC open service 1; cmd 0 with the PC's
        // device data is the trigger itself.
        pc.openService(server.getInt("wsPort"), server.getString("token"), 1,
                "{\"cmd\":0,\"device\":{\"deviceName\":\"PC-RDP\",\"realDeviceId\":\"" + pc.realId + "\"}}");
        JsonObject credentials = reply(d -> d.has("user"));
        // Right after the phone sends the credentials, the helper reports CONNECTING and not yet
        // CONNECTED.
        assertEquals(RdpServiceHelper.ConnectState.CONNECTING, helper.connectState);
        return credentials;
    }

    /** The PC asks the phone to connect to its RDP port (service 1 cmd 2); the phone connects. */
    private void connect() throws Exception {
        // Port 0 lets the system choose a free port, the backlog of 1 fits the single connection
        // the phone makes, and binding to loopback keeps the port local.
        rdpPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // With this timeout, accept fails after ten seconds instead of blocking the test forever.
        rdpPort.setSoTimeout(10000);
        pc.sendJson(1, "{\"cmd\":2,\"port\":" + rdpPort.getLocalPort() + "}");
        await(() -> helper.viewModel.progressLiveData.getValue() == RdpServiceHelper.ConnectState.CONNECTING);
        // Exactly one start request for the floating-window service must be recorded; more would
        // mean a duplicate session.
        assertEquals(1, shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(FloatWindowService.class.getName())).count());
        // Started services are only recorded until Host.runStartedServices is called; the accept
        // after it waits up to ten seconds for the phone.
        Host.runStartedServices();
        rdpLink = rdpPort.accept();
        await(() -> helper.connectState == RdpServiceHelper.ConnectState.CONNECTED);
    }

    private FloatWindowService floatWindow() {
        return (FloatWindowService) Host.service(FloatWindowService.class);
    }

    @Test
    public void qrCodeCarriesServerInfoAndCredentialsAndIsRedrawnEveryMinute() throws Exception {
        openDesktopScreen();
        JSONObject code = scanQr();
        RdpAuthSession auth = RdpAuthSession.getInstance();
        // The QR carries the auth session's current user and pass, the same pair that trigger
        // later expects the phone to send.
        assertEquals(auth.user, code.getString("user"));
        assertEquals(auth.pass, code.getString("pass"));
        assertEquals("127.0.0.1", code.getJSONArray("ips").getString(0));
        JSONObject server = code.getJSONObject("wsData");
        assertEquals(1, server.getInt("serviceId"));
        // The server data in the QR must match the manager's entry for service id 1: port, token
        // and a non-empty fp.
        MotoWebSocketManager.ServerInfo info = MotoWebSocketManager.getInstance(app).serverInfoById.get(1);
        assertEquals(info.getPort(), server.getInt("wsPort"));
        assertEquals(info.getToken(), server.getString("token"));
        assertEquals(info.getFp(), server.getString("fp"));
        assertFalse(info.getFp().isEmpty());
        assertEquals("127.0.0.1", server.getJSONArray("policies").getJSONObject(0).getJSONArray("wifi").getString(0));

        // Moving the main looper's clock on by 60 seconds makes the screen redraw the QR. Both
        // tokens, the top-level one and the one in wsData, must then differ from the first scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        JSONObject next = scanQr();
        assertNotEquals(code.getString("token"), next.getString("token"));
        assertNotEquals(server.getString("token"), next.getJSONObject("wsData").getString("token"));
    }

    @Test
    public void withoutOverlayPermissionTheScreenPromptsAndNoWindowOpens() throws Exception {
        // Permission is turned off before trigger, so the paired screen shows its permission card
        // instead of going on silently.
        ShadowSettings.setCanDrawOverlays(false);
        trigger();
        ServicePairedFragment fragment = (ServicePairedFragment) shown();
        assertEquals(View.VISIBLE, fragment.binding.permissionCard.getVisibility());
        // The title text is compared with a string resource that is looked up by its numeric id.
        assertEquals(app.getString(2131820803), fragment.binding.permissionTitle.getText().toString());
        fragment.binding.permissionAction.performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(screen).getNextStartedActivity().getAction());

        // The connect request still moves progress to CONNECTING, but without permission it ends
        // in a toast and notification 2, and the floating-window service is never started.
        pc.sendJson(1, "{\"cmd\":2,\"port\":3389}");
        await(() -> helper.viewModel.progressLiveData.getValue() == RdpServiceHelper.ConnectState.CONNECTING);
        assertEquals(app.getString(2131820738), ShadowToast.getTextOfLatestToast());
        android.app.Notification prompt = shadowOf((android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertNotNull(prompt);
        // The notification's content PendingIntent must be immutable.
        assertTrue(shadowOf(prompt.contentIntent).isImmutable());
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .noneMatch(i -> i.getComponent().getClassName().equals(FloatWindowService.class.getName())));
    }

    @Test
    public void pcTriggerGetsOneTimeCredentialsAndItsConnectOpensTheFloatingSession() throws Exception {
        JsonObject sent = trigger();
        // The credentials the phone sends match those that were shown in the QR.
        assertEquals(qr.getString("user"), sent.get("user").getAsString());
        assertEquals(qr.getString("pass"), sent.get("pass").getAsString());
        connect();
        assertTrue(floatWindow().window.view.isAttachedToWindow());
        // After connecting, the auth session holds a new user and pass, so the pair that was sent
        // cannot be used again.
        assertNotEquals(sent.get("user").getAsString(), RdpAuthSession.getInstance().user);
        assertNotEquals(sent.get("pass").getAsString(), RdpAuthSession.getInstance().pass);
        assertTrue(helper.viewModel.startTime > 0);
    }

    @Test
    public void triggerWhileConnectingIsRefusedAndTheTimeoutReturnsToIdle() throws Exception {
        trigger();
        // A second trigger during CONNECTING gets a cmd 11 reply carrying error code 0x113 instead
        // of fresh credentials.
        pc.sendJson(1, "{\"cmd\":0}");
        JsonObject busy = reply(d -> d.get("cmd").getAsInt() == 11);
        assertEquals(0x113, busy.get("errorCode").getAsInt());

        // With no connect request for 60 seconds, the attempt times out: the state goes back to
        // IDLE and the device is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(RdpServiceHelper.ConnectState.IDLE, helper.connectState);
        assertNull(helper.device);
    }

    @Test
    public void connectedScreenShowsTimerPcNameAndReportedResolution() throws Exception {
        trigger();
        connect();
        // The connected fragment replaces the paired one asynchronously, hence the wait before
        // casting.
        await(() -> shown() instanceof ServiceConnectedFragment);
        ServiceConnectedFragment fragment = (ServiceConnectedFragment) shown();
        assertEquals("PC-RDP", fragment.binding.title.getText().toString());
        // The chronometer counts from the session's startTime.
        assertEquals(helper.viewModel.startTime, fragment.binding.timerIcon.binding.timer.getBase());

        // A cmd 56 report with quality 2 must show the "good" status label and the resolution
        // formatted as 1920 by 1080.
        pc.sendJson(1, "{\"cmd\":56,\"quality\":2,\"resolutionX\":1920,\"resolutionY\":1080}");
        await(() -> fragment.binding.qualityIcon.binding.timer.getText().toString()
                .equals(app.getString(R.string.connected_status_good)));
        assertEquals(app.getString(R.string.connected_resolution_detail, 1920, 1080),
                fragment.binding.resolutionIcon.binding.timer.getText().toString());
    }

    @Test
    public void disconnectTellsThePcEndsTheSessionAndShowsTheQrAgain() throws Exception {
        trigger();
        connect();
        await(() -> shown() instanceof ServiceConnectedFragment);
        ((ServiceConnectedFragment) shown()).binding.disconnectButton.performClick();
        // Clicking disconnect must first tell the PC with cmd 5.
        assertEquals(5, reply(d -> d.has("cmd")).get("cmd").getAsInt());
        // read returning -1 means the phone closed the RDP link; the timeout turns a missing close
        // into a failure after ten seconds.
        rdpLink.setSoTimeout(10000);
        assertEquals(-1, rdpLink.getInputStream().read());
        await(() -> shown() instanceof ServicePairedFragment);
        assertEquals(RdpServiceHelper.ConnectState.IDLE, helper.connectState);
        assertNull(floatWindow().window);
    }

    @Test
    public void pcClosingItsSocketsEndsTheSession() throws Exception {
        trigger();
        connect();
        await(() -> shown() instanceof ServiceConnectedFragment);
        // Closing both the web socket and the RDP link from the PC side must end the session just
        // as the phone's disconnect button does.
        pc.close();
        rdpLink.close();
        await(() -> shown() instanceof ServicePairedFragment);
        assertEquals(RdpServiceHelper.ConnectState.IDLE, helper.connectState);
        assertNull(floatWindow().window);
    }

    @Test
    public void floatingWindowDragsWithinTheScreenCollapsesAndClosesAndTakesKeyFocusOnArc() throws Exception {
        // The device is marked with this system feature; the key-focus checks further down depend
        // on it.
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc", true);
        trigger();
        connect();
        app.calletra.CalleTraWindow window = floatWindow().window;
        WindowManager.LayoutParams params = window.layoutParams;
        touch(window.titleBar, MotionEvent.ACTION_DOWN, 10, 10);
        // A drag far past the bottom-right corner is clamped so the window ends flush with the
        // screen: x is deviceWidth minus the window's width, y is deviceHeight minus its height.
        touch(window.titleBar, MotionEvent.ACTION_MOVE, 100000, 100000);
        assertEquals(window.deviceWidth - params.width, params.x);
        assertEquals(window.deviceHeight - params.height, params.y);
        // A drag far past the top-left corner is clamped to 0 on both axes.
        touch(window.titleBar, MotionEvent.ACTION_MOVE, -100000, -100000);
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        // Releasing after a drag does not collapse the window.
        touch(window.titleBar, MotionEvent.ACTION_UP, -100000, -100000);
        assertEquals(View.GONE, window.miniTitleBar.getVisibility());

        // A press and release at the same point counts as a tap and collapses the window to the
        // mini title bar. A tap on the mini bar expands it again.
        touch(window.titleBar, MotionEvent.ACTION_DOWN, 5, 5);
        touch(window.titleBar, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, window.miniTitleBar.getVisibility());
        assertEquals(View.GONE, window.titleBar.getVisibility());
        touch(window.miniTitleBar, MotionEvent.ACTION_DOWN, 5, 5);
        touch(window.miniTitleBar, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, window.titleBar.getVisibility());

        // A touch outside the window makes it not focusable. A touch inside clears the flag again,
        // so the window can take key input.
        touch(window.view, MotionEvent.ACTION_OUTSIDE, 5, 5);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        touch(window.view, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The close button detaches the view, closes the RDP link to the PC, and after that the
        // helper returns to IDLE.
        window.closeView.performClick();
        Host.idle();
        assertFalse(window.view.isAttachedToWindow());
        rdpLink.setSoTimeout(10000);
        assertEquals(-1, rdpLink.getInputStream().read());
        await(() -> helper.connectState == RdpServiceHelper.ConnectState.IDLE);
    }

    private static void touch(View view, int action, float x, float y) {
        // The event is obtained with meta state 0 and recycled after dispatch, since obtain takes
        // it from a shared pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void h264DecoderFeedsFramesToTheCodecConfiguredForTheSurface() {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        android.view.Surface[] target = new android.view.Surface[1];
        // The shadow decoder copies every input byte it gets into decoded. The two sizes of 64 are
        // the codec's input and output buffer sizes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        while (in.hasRemaining()) {
                            decoded.write(in.get());
                        }
                    }

                    @Override
                    public void onConfigured(android.media.MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        target[0] = surface;
                        // The decoder is created with width 1279 but must configure the codec with
                        // 1280, so it adjusts the width before configuring.
                        assertEquals(1280, format.getInteger(android.media.MediaFormat.KEY_WIDTH));
                    }
                }));
        SurfaceView view = new SurfaceView(app);
        H264Decoder decoder = new H264Decoder(view, new DecoderConfig(1279, 720, 30));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The codec is configured only once a surface exists; calling surfaceCreated on the fake
        // holder's callbacks stands for the view's surface appearing.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(holder.getSurface(), target[0]);
        // Forty frames of 5 bytes each, a 4-byte start code plus one byte, add up to 200 bytes.
        // Getting all of them back proves that no frame was dropped or cut.
        for (int i = 0; i < 40; i++) {
            decoder.setInputFrameData(new byte[] {0, 0, 0, 1, (byte) i}, 0, 5);
        }
        assertEquals(200, decoded.size());
    }
}
