/*
 * Robolectric tests that drive the phone's hotspot service (service 13) end to end. They cover the
 * QR screen opened from the main screen's tile, a PC played by PcPeer inviting the phone over a
 * WebSocket or mDNS frame, the helper's state machine scanning for and joining the PC's hotspot,
 * and disconnect or unpair dropping Wi-Fi. Each test starts from Host.setUp and forgets singletons
 * afterwards, so HotspotServiceHelper and the managers are fresh per test. Asynchronous work runs
 * only when the test pumps it: settle drains the helper's handler thread, its executor and the
 * main looper, and later also moves the shadow clock so timeouts fire. Wi-Fi is faked by the
 * PhoneWifi shadow together with sticky network-state broadcasts.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.connect.service.HotspotServiceHelper;
import app.connect.service.HotspotServiceHelper.ConnectState;
import app.connectivity.MotoConnectivityManager;
import app.device.connect.ui.ServiceConnectedFragment;
import app.device.connect.ui.ServicePairedFragment;
import app.mdns.gatt.MdnsManager;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiManager;

/** The Wi-Fi hotspot service (issue 8): QR screen, the PC's invitation, joining its hotspot, disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiP2pShadow.class, HotspotTest.PhoneWifi.class})
public class HotspotTest {
    private Application app;
    private HotspotServiceHelper helper;
    private ShadowWifiManager wifi;
    // Kept in a field so tearDown can close it; stays null in tests that never make a PC.
    private PcPeer pc;

    /** The phone's Wi-Fi service: a disconnect request is counted (the test plays the state broadcast). */
    @Implements(WifiManager.class)
    public static class PhoneWifi extends ShadowWifiManager {
        /**
         * Static because Robolectric creates the shadow instance itself; setUp resets it so counts
         * don't carry across tests.
         */
        static int disconnects;

        @Implementation
        protected boolean disconnect() {
            // Only counts the request: connection info is unchanged and nothing is broadcast, so a
            // test must call wifiJoined(null) to play the drop.
            disconnects++;
            return true;
        }
    }

    @BeforeClass
    public static void forget() {
        // Clears singletons left by an earlier test class in the same JVM before the first test
        // here.
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        app = Host.setUp();
        // These statics outlive a test, so each test starts with the app in the background and no
        // current activity.
        GlobalApp.inForeground = false;
        GlobalApp.currentActivityRef = null;
        PhoneWifi.disconnects = 0;
        // Taken after Host.setUp so the helper is bound to this test's Application.
        helper = HotspotServiceHelper.getInstance(app);
        wifi = shadowOf(app.getSystemService(WifiManager.class));
    }

    @After
    public void tearDown() {
        if (pc != null) {
            pc.close();
        }
        // Stopped before forgetSingletons; after that, getInstance would return a new manager and
        // the running server would be left behind.
        MdnsManager.getInstance(app).stopServer();
        Host.forgetSingletons();
    }

    /** Opens the hotspot screen from the main screen's tile. */
    private ReadyForServiceActivity openHotspotScreen() {
        ReadyForMainActivity main = Host.mainScreen().get();
        main.findViewById(R.id.main_hotspot_tile).performClick();
        // Robolectric records the started activity instead of launching it, so the test takes the
        // intent and builds the screen from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(13, intent.getIntExtra("service_type", -1));
        return Robolectric.buildActivity(ReadyForServiceActivity.class, intent).setup().get();
    }

    private static Fragment shown(ReadyForServiceActivity screen) {
        // Callers cast the result to the fragment they expect, so a wrong screen fails as a
        // ClassCastException.
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** What the PC reads from the QR code on the screen: the hotspot JSON ("wsData") inside the auth JSON. */
    private JSONObject scanQr(ReadyForServiceActivity screen) throws Exception {
        // Waits on an empty task as a barrier, so work queued on the WebSocket manager's executor
        // before it has had its turn before the bitmap is read.
        MotoWebSocketManager.getInstance(app).executor.submit(() -> { }).get();
        settle();
        Bitmap bitmap = ((ServicePairedFragment) shown(screen)).qrBitmap;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads ARGB pixels row by row with a stride of the bitmap's width, the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(text, text.startsWith("motorolardpconnection"));
        // Strips the fixed prefix; the remainder is JSON whose wsData object is returned.
        return new JSONObject(text.substring("motorolardpconnection".length())).getJSONObject("wsData");
    }

    /** Runs what is due on the helper's timeout thread, its executor and the main looper. */
    private void settle() throws Exception {
        // Three rounds, because work run by one source can post to another (executor to main
        // looper, main looper to handler thread), and one pass would leave that newly posted work
        // pending.
        for (int i = 0; i < 3; i++) {
            shadowOf(helper.mHandlerThread.getLooper()).idle();
            // The 10 s bound makes a stuck executor fail the test rather than hang it.
            helper.mExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            Host.idle();
        }
    }

    private void later(long millis) throws Exception {
        // Moves only the shadow clock; delayed messages that become due then run in settle. For
        // example, later(30000) fires a 30 s timeout at once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Uses the real wall clock because the PC peer works on real socket threads; 15 s is the
        // bound.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the peer's threads time to deliver before the loopers are pumped
            // again.
            Thread.sleep(20);
            settle();
        }
    }

    /** The data of the next message from the phone (WebSocket text or decrypted frame) that passes the test. */
    private JsonObject reply(Predicate<JsonObject> test) {
        // Each next waits up to 10 s, and null ends the search. Closures (negative flag), non-JSON
        // texts such as an empty unpair frame, and messages for other services are skipped.
        for (PcPeer.Msg m; (m = pc.next(10000)) != null; ) {
            if (m.flag >= 0 && m.text.startsWith("{") && m.json().has("serviceId") && m.json().get("serviceId").getAsInt() == 13
                    && test.test(m.json().getAsJsonObject("data"))) {
                return m.json().getAsJsonObject("data");
            }
        }
        throw new AssertionError("no reply");
    }

    private static Predicate<JsonObject> cmd(int cmd) {
        // A data object without cmd never matches.
        return d -> d.has("cmd") && d.get("cmd").getAsInt() == cmd;
    }

    /** The app is preinstalled as a system app: the platform lets it add networks itself. */
    private void systemApp() {
        // Changes the shadow's stored package info, so later reads of this app's ApplicationInfo
        // see the system flag.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    }

    /** The platform's Wi-Fi: it sees this network around. */
    private void around(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:01";
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // Replaces any earlier scan list with this single WPA2-PSK result; the BSSID is a fixed
        // value.
        wifi.setScanResults(Collections.singletonList(result));
    }

    /** The platform's Wi-Fi joins a network (or drops it with null) and sends its sticky state broadcast. */
    private void wifiJoined(String ssid) throws Exception {
        WifiInfo.Builder info = new WifiInfo.Builder().setCurrentSecurityType(WifiInfo.SECURITY_TYPE_PSK);
        if (ssid != null) {
            // With null the SSID stays unset, which together with DISCONNECTED below plays a drop.
            info.setSsid(ssid.getBytes());
        }
        WifiInfo joined = info.build();
        // A loopback address gives the phone a usable address on this network.
        joined.setInetAddress(InetAddress.getLoopbackAddress());
        // Set before the broadcast so receivers that query WifiManager on it already see the new
        // network.
        wifi.setConnectionInfo(joined);
        NetworkInfo.DetailedState state = ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        // Sticky, so a receiver registered after this still gets the latest state when it
        // registers.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        settle();
    }

    /** A PC paired over the app's pairing server, its socket left open. */
    private PcPeer pairedPc(String name) {
        pc = new PcPeer(name);
        // Pairing stores the PC's key on the phone; the open socket stays in the field until
        // tearDown.
        pc.pair(app);
        return pc;
    }

    /** The PC on the LAN: paired, its socket closed, connected to the phone's mDNS server (its "GATT" channel). */
    private PcPeer pcOnMdns(String name) throws Exception {
        // The main screen is brought up because registering the mDNS service needs the app in
        // front.
        Host.mainScreen();
        wifiJoined("Home");
        NsdManager nsd = app.getSystemService(NsdManager.class);
        MdnsManager mdns = MdnsManager.getInstance(app);
        // Waits for the registration, whose port the PC needs to reach the mDNS server.
        await(() -> shadowOf(nsd).getRegisteredServiceInfo(mdns.wsServer.registrar.registrationListener) != null);
        NsdServiceInfo service = shadowOf(nsd).getRegisteredServiceInfo(mdns.wsServer.registrar.registrationListener);
        pairedPc(name).service.closeBlocking();
        // Waits until the manager no longer holds a socket for this PC, so later messages can only
        // travel over the mDNS channel.
        await(() -> MotoConnectivityManager.createInstance(app).getValidWebSocket(pc.nonceId) == null);
        // The PC connects to the port the phone registered.
        pc.connectMdns(service.getPort());
        return pc;
    }

    /** The PC invites the phone over its socket; returns the hotspot data the phone sends back. */
    private JsonObject invite() {
        // The name and id are inserted into the JSON unescaped, which holds for the plain names
        // used here.
        pc.sendJson(13, "{\"cmd\":0,\"device\":{\"deviceName\":\"" + pc.name + "\",\"realDeviceId\":\"" + pc.realId + "\"}}");
        // The phone answers the invitation with data whose cmd is 1, carrying the hotspot
        // credentials.
        return reply(cmd(1));
    }

    /** Once the PC has the hotspot data, the phone starts scanning for its network. */
    private void awaitScan() throws Exception {
        // Up to 50 rounds, each sleeping 20 ms and advancing the clock 1 s, so the helper gets
        // about 50 simulated seconds to start scanning.
        for (int i = 0; i < 50 && helper.connectState != ConnectState.CONNECTING_SCAN_WIFI; i++) {
            Thread.sleep(20);
            later(1000);
        }
        // Fails with the state reached if scanning never started.
        assertEquals(ConnectState.CONNECTING_SCAN_WIFI, helper.connectState);
    }

    @Test
    public void hotspotScreenShowsTheHotspotQrWhileNotConnected() throws Exception {
        ReadyForServiceActivity screen = openHotspotScreen();
        JSONObject code = scanQr(screen);
        // The QR carries the same port and token as the server info for service 13 read here.
        MotoWebSocketManager.ServerInfo server = PcPeer.serverInfo(app, 13);
        assertEquals(13, code.getInt("serviceId"));
        JSONObject data = code.getJSONObject("data");
        assertEquals(1, data.getInt("cmd"));
        assertEquals(helper.ssid, data.getString("ssid"));
        // SSIDs are "ReadyFor-" plus 10 letters or digits, and passphrases are 10 letters or
        // digits.
        assertTrue(data.getString("ssid").matches("ReadyFor-[A-Za-z0-9]{10}"));
        assertEquals(helper.passphrase, data.getString("pwd"));
        assertTrue(data.getString("pwd").matches("[A-Za-z0-9]{10}"));
        assertEquals(2, data.getInt("authType"));
        assertEquals(server.getFp(), data.getString("fp"));
        assertEquals(server.getPort(), data.getInt("wsPort"));
        assertEquals(server.getToken(), data.getString("token"));
    }

    @Test
    public void theQrPathJoinsTheQrsNetworkAndThePcOpeningItsServiceNamesTheConnection() throws Exception {
        ReadyForServiceActivity screen = openHotspotScreen();
        JSONObject code = scanQr(screen);
        String ssid = code.getJSONObject("data").getString("ssid");
        // Without the system flag, showing the QR already puts the helper on the suggestion path;
        // in the system-app test below it stays CONNECTING_QR_CODE.
        assertEquals(ConnectState.CONNECTING_WIFI_SUGGESTION, helper.connectState);
        Intent sheet = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, sheet.getAction());
        WifiNetworkSuggestion suggestion = (WifiNetworkSuggestion) sheet
                .getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST).get(0);
        // WifiConfiguration stores the SSID and key in double quotes, so the expected values are
        // quoted.
        assertEquals("\"" + ssid + "\"", suggestion.getWifiConfiguration().SSID);
        assertEquals("\"" + code.getJSONObject("data").getString("pwd") + "\"", suggestion.getWifiConfiguration().preSharedKey);

        // Joining the QR's network alone completes the connection, before any PC has spoken.
        wifiJoined(ssid);
        assertEquals(ConnectState.CONNECTED, helper.connectState);
        ServiceConnectedFragment connected = (ServiceConnectedFragment) shown(screen);
        pc = new PcPeer("PC-QR");
        // The PC opens service 13 with the QR's port and token; the device name in its body
        // becomes the screen's title.
        pc.openService(code.getInt("wsPort"), code.getString("token"), 13, "{\"device\":{\"deviceName\":\"PC-QR\"}}");
        await(() -> "PC-QR".equals(connected.binding.title.getText().toString()));
        // The connected device is identified by the PC's nonce id.
        assertEquals(pc.nonceId, helper.connectedDevice.getDeviceId());
    }

    @Test
    public void theCredentialsAreReusedForThirtyMinutes() throws Exception {
        String ssid = helper.generateSsid();
        String passphrase = helper.generatePassphrase();
        // After 29 minutes the same credentials come back; one more minute (30 in all) yields new
        // ones.
        age(29);
        assertEquals(ssid, helper.generateSsid());
        assertEquals(passphrase, helper.generatePassphrase());
        age(1);
        assertNotEquals(ssid, helper.generateSsid());
        assertNotEquals(passphrase, helper.generatePassphrase());
    }

    /** The credentials were made this many minutes earlier (their age is read from the wall clock). */
    private void age(int minutes) {
        // Moves the creation times back instead of the clock, because their age is measured
        // against the wall clock.
        helper.ssidTimestamp -= TimeUnit.MINUTES.toMillis(minutes);
        helper.passphraseTimestamp -= TimeUnit.MINUTES.toMillis(minutes);
    }

    @Test
    public void invitationOverWebSocketJoinsThePcsHotspotAndShowsTheConnectedScreen() throws Exception {
        // As a system app the phone adds and enables the network itself instead of opening the
        // add-networks sheet.
        systemApp();
        ReadyForServiceActivity screen = openHotspotScreen();
        scanQr(screen);
        assertEquals(ConnectState.CONNECTING_QR_CODE, helper.connectState);
        pairedPc("PC-HS");
        JsonObject hotspot = invite();
        // The invitation moves the helper from showing the QR to CONNECTING_TRIGGER.
        assertEquals(ConnectState.CONNECTING_TRIGGER, helper.connectState);
        String ssid = hotspot.get("ssid").getAsString();
        assertEquals(helper.ssid, ssid);
        assertEquals(helper.passphrase, hotspot.get("pwd").getAsString());
        assertEquals(2, hotspot.get("authType").getAsInt());
        MotoWebSocketManager.ServerInfo server = PcPeer.serverInfo(app, 13);
        assertEquals(server.getToken(), hotspot.get("token").getAsString());
        assertEquals(server.getPort(), hotspot.get("wsPort").getAsInt());

        around(ssid);
        awaitScan();
        // The 10 s let the helper add and enable the scanned network;
        // getLastEnabledNetwork().first is that network's id.
        later(10000);
        android.net.wifi.WifiConfiguration added = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertEquals("\"" + ssid + "\"", added.SSID);
        assertEquals("\"" + hotspot.get("pwd").getAsString() + "\"", added.preSharedKey);

        wifiJoined(ssid);
        assertEquals(ConnectState.CONNECTED, helper.connectState);
        ServiceConnectedFragment connected = (ServiceConnectedFragment) shown(screen);
        assertEquals("PC-HS", connected.binding.title.getText().toString());
        // The timer counts from the connection time held in the view model, which must be set
        // (greater than 0).
        assertEquals(helper.viewModel.elapsedTime, connected.binding.timer.getBase());
        assertTrue(helper.viewModel.elapsedTime > 0);
        // A completed connection discards the credentials, so the next call makes a new SSID.
        assertNotEquals("new credentials after a connection", ssid, helper.generateSsid());
    }

    @Test
    public void aWrongNetworkDoesNotCompleteTheJoin() throws Exception {
        pairedPc("PC-HS");
        String ssid = invite().get("ssid").getAsString();
        around(ssid);
        awaitScan();
        later(10000);
        wifiJoined("Neighbour");
        // Joining another network leaves the helper scanning with no connected device; only the
        // hotspot's SSID completes the join.
        assertEquals(ConnectState.CONNECTING_SCAN_WIFI, helper.connectState);
        assertNull(helper.connectedDevice);
        wifiJoined(ssid);
        assertEquals(ConnectState.CONNECTED, helper.connectState);
    }

    @Test
    public void invitationOverGattAndThePcsReadyJoinThroughTheAddNetworksSheetThenTheSettingsDialog() throws Exception {
        pcOnMdns("PC-GATT");
        // Adding a network fails, so the join must go through the sheet and then the settings
        // dialog.
        wifi.setAddNetworkFailure();
        pc.sendFrame(13, 5, "{\"data\":{\"cmd\":0}}");
        JsonObject hotspot = reply(cmd(1));
        String ssid = hotspot.get("ssid").getAsString();
        assertEquals(helper.ssid, ssid);
        assertEquals(helper.passphrase, hotspot.get("pwd").getAsString());
        await(() -> helper.connectState == ConnectState.CONNECTING_SCAN_WIFI);

        // A frame to service 996 with cmd 7 moves the helper from scanning to offering the
        // suggestion sheet.
        pc.sendFrame(996, 5, "{\"data\":{\"cmd\":7}}");
        await(() -> helper.connectState == ConnectState.CONNECTING_WIFI_SUGGESTION);
        // The sheet is started from the current activity, not from the application.
        Intent sheet = shadowOf(GlobalApp.getActivityContext()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, sheet.getAction());
        WifiNetworkSuggestion suggestion = (WifiNetworkSuggestion) sheet
                .getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST).get(0);
        assertEquals("\"" + ssid + "\"", suggestion.getWifiConfiguration().SSID);

        // With no join after 30 s, a dialog naming the SSID at the end of its message appears; its
        // positive button opens the Wi-Fi settings.
        later(30000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(ssid));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        wifiJoined(ssid);
        assertEquals(ConnectState.CONNECTED, helper.connectState);
        // Joining the network dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aHotspotNotFoundInTimeOffersTheWifiSettingsAndCancelReturnsToIdle() throws Exception {
        pairedPc("PC-HS");
        wifi.setAddNetworkFailure();
        // The app is in the background, so overlay permission is granted for the dialog to appear.
        ShadowSettings.setCanDrawOverlays(true);
        invite();
        around("Neighbour");
        awaitScan();
        later(10000);
        assertEquals(ConnectState.CONNECTING_WIFI_SUGGESTION, helper.connectState);
        // In the background no sheet is started; the network is handed to WifiManager as one
        // suggestion instead.
        assertEquals("in the background the network is suggested", 1, app.getSystemService(WifiManager.class).getNetworkSuggestions().size());
        later(30000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Cancelling returns the helper to IDLE and starts no settings screen.
        assertEquals(ConnectState.IDLE, helper.connectState);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePcsRepliesKeepTheStateInStep() throws Exception {
        pcOnMdns("PC-R");
        pc.sendFrame(13, 5, "{\"data\":{\"cmd\":0}}");
        reply(cmd(1));
        // A frame with cmd 6 after the invitation returns the helper to IDLE.
        pc.sendFrame(13, 5, "{\"data\":{\"cmd\":6}}");
        await(() -> helper.connectState == ConnectState.IDLE);

        pc.sendFrame(13, 5, "{\"data\":{\"cmd\":0}}");
        reply(cmd(1));
        // A frame with cmd 2 completes the connection without any Wi-Fi change and records the PC
        // as the connected device.
        pc.sendFrame(13, 5, "{\"data\":{\"cmd\":2}}");
        await(() -> helper.connectState == ConnectState.CONNECTED);
        assertEquals(pc.nonceId, helper.connectedDevice.getDeviceId());

        MotoWebSocketManager.ServerInfo server = PcPeer.serverInfo(app, 13);
        // Opening service 13 with cmd 4 disconnects, returning the helper to IDLE.
        pc.openService(server.getPort(), server.getToken(), 13, "{\"cmd\":4}");
        await(() -> helper.connectState == ConnectState.IDLE);
        invite();
        pc.sendJson(13, "{\"cmd\":2}");
        await(() -> helper.connectState == ConnectState.CONNECTED);
    }

    /** The PC's hotspot joined on its invitation, the PC confirming. */
    private void connected() throws Exception {
        pairedPc("PC-HS");
        String ssid = invite().get("ssid").getAsString();
        // The PC confirms with cmd 2 first; the Wi-Fi join is played afterwards so the platform
        // state matches the connection.
        pc.sendJson(13, "{\"cmd\":2}");
        await(() -> helper.connectState == ConnectState.CONNECTED);
        wifiJoined(ssid);
    }

    @Test
    public void disconnectFromTheConnectedScreenTellsThePcAndDropsTheWifi() throws Exception {
        connected();
        ReadyForServiceActivity screen = openHotspotScreen();
        ((ServiceConnectedFragment) shown(screen)).binding.disconnectButton.performClick();
        settle();
        // The disconnect button sends cmd 4 to the PC right away.
        assertEquals(4, reply(cmd(4)).get("cmd").getAsInt());
        // The Wi-Fi disconnect is delayed: no request right after the click, one after 1 s.
        assertEquals(0, PhoneWifi.disconnects);
        later(1000);
        assertEquals(1, PhoneWifi.disconnects);
        wifiJoined(null);
        assertNull(helper.connectedDevice);
        // Once Wi-Fi drops, the device is cleared and the screen returns to the QR fragment.
        assertTrue(shown(screen) instanceof ServicePairedFragment);
    }

    @Test
    public void unpairingThePcDropsTheHotspotWifi() throws Exception {
        connected();
        RecyclerView list = Host.mainScreen().get().findViewById(R.id.main_paired_list);
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_unpair).performClick();
        // The unpair runs on the connectivity manager's executor; waiting on an empty task lets it
        // finish before the clock is moved.
        MotoConnectivityManager.createInstance(app).executor.submit(() -> { }).get();
        later(1000);
        assertEquals(1, PhoneWifi.disconnects);
        wifiJoined(null);
        // The unpair leads to one Wi-Fi disconnect after 1 s, and the played drop returns the
        // helper to IDLE.
        assertEquals(ConnectState.IDLE, helper.connectState);
    }
}
