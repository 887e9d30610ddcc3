/*
 * Robolectric tests of the phone's LAN link with PCs played by PcPeer over loopback. They cover
 * mDNS registration of the phone's TLS WebSocket server and when it appears or goes (Wi-Fi, the
 * visibility setting, screens in front, id rotation), discovery that feeds the send-files list,
 * pairing through a pairing server guarded by a token, encrypted frames dispatched to listeners,
 * sends over sockets with a GATT fallback, and the Wi-Fi Direct group. Every peer made is kept in
 * pcs so tearDown can close it. Waits go through Host.await with a 15 s bound while the main
 * looper runs.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;

import androidx.fragment.app.FragmentActivity;

import app.ble.broadcast.BleBroadcastHelper;
import app.connectivity.MotoConnectivityManager;
import app.connectivity.DeviceUnpairTask;
import app.device.connect.ui.ReadyForSettingsFragment;
import app.mdns.gatt.MdnsManager;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.motorola.bleservice.MotoBleService;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;
import com.motorola.zenvetra.connectivity.bean.WsData;
import com.motorola.zenvetra.db.AppDatabase;
import com.motorola.zenvetra.files.SendFilesTransferActivity;
import com.motorola.zenvetra.ui.activities.ReadyForSettingActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The LAN link with a PC (issue 5), the PC played over loopback by PcPeer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pShadow.class)
public class LanLinkTest {
    private Application app;
    /**
     * Every PcPeer a test makes, so tearDown closes them even when the test fails midway.
     */
    private final List<PcPeer> pcs = new ArrayList<>();

    @BeforeClass
    public static void forget() {
        // Clears singletons left by an earlier test class in the same JVM.
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        app = Host.setUp();
        // the phone has been up for a while (MotoWifiDirectMgr checks groups at most every 3 s)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    @After
    public void tearDown() {
        // Peers are closed before the server stops, so their sockets don't keep connections into
        // it.
        pcs.forEach(PcPeer::close);
        MdnsManager.getInstance(app).stopServer();
        // Unregistration is asynchronous; waiting for it keeps the registration from lingering
        // when the singletons are dropped.
        await(() -> registered() == null);
        Host.forgetSingletons();
    }

    private PcPeer pc(String name) {
        PcPeer pc = new PcPeer(name);
        pcs.add(pc);
        return pc;
    }

    /** Waits for a condition while the main looper runs (its clock moves on slowly). */
    private static void await(BooleanSupplier condition) {
        // Host.await runs the main looper until the condition holds or 15 s pass; the extra idle
        // runs what the final step posted.
        Host.await(15000, condition);
        Host.idle();
    }

    private PcPeer.Msg next(PcPeer pc) {
        // Held in an AtomicReference because the lambda can't assign a local variable.
        AtomicReference<PcPeer.Msg> msg = new AtomicReference<>();
        await(() -> {
            if (msg.get() == null) {
                // Each poll waits up to 10 ms; once a message arrives it is kept, so later polls
                // can't skip past it.
                msg.set(pc.next(10));
            }
            return msg.get() != null;
        });
        return msg.get();
    }

    /** Wi-Fi joins a secured network; the phone's address is the loopback one. */
    private void wifiConnected() throws Exception {
        WifiInfo info = new WifiInfo.Builder().setCurrentSecurityType(WifiInfo.SECURITY_TYPE_PSK).build();
        info.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // A plain broadcast with no extras; the phone takes the network state from WifiManager.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        Host.idle();
    }

    private NsdServiceInfo registered() {
        NsdManager nsd = app.getSystemService(NsdManager.class);
        MdnsManager mdns = MdnsManager.getInstance(app);
        // The phone's registration is looked up by the server's registration listener; null means
        // it is not registered.
        return shadowOf(nsd).getRegisteredServiceInfo(mdns.wsServer.registrar.registrationListener);
    }

    private static String txt(NsdServiceInfo info, String key) {
        // Decodes the TXT value with the default charset; a missing key throws a
        // NullPointerException.
        return new String(info.getAttributes().get(key));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, for example bytes 0x0a and 0xff become "0aff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The phone visible on the LAN with Wi-Fi up and the app in front; a PC paired and on its mDNS server. */
    private void visiblePhone() throws Exception {
        Host.mainScreen();
        wifiConnected();
        // Registration needs both the screen in front and Wi-Fi up.
        await(() -> registered() != null);
    }

    private PcPeer pairedPcOnMdns(String name) throws Exception {
        visiblePhone();
        PcPeer pc = pc(name);
        // Pairing comes first so the phone holds the PC's key before frames arrive over mDNS.
        pc.pair(app);
        pc.connectMdns(registered().getPort());
        return pc;
    }

    @Test
    public void visibleOnTheLanWhileVisibleAndInFrontWithTheIdRotating() throws Exception {
        MdnsManager mdns = MdnsManager.getInstance(app);
        ActivityController<ReadyForMainActivity> main = Host.mainScreen();
        // With the main screen in front but no Wi-Fi, nothing is registered.
        assertNull(registered());
        wifiConnected();
        await(() -> registered() != null);
        NsdServiceInfo service = registered();
        assertEquals("_readyformdns._tcp.", service.getServiceType());
        assertEquals(mdns.wsServer.port, service.getPort());
        assertEquals(BleBroadcastHelper.getNonceDeviceId(app), txt(service, "deviceId"));
        PcPeer pc = pc("PC-1");
        pc.connectMdns(service.getPort());
        // The fp TXT entry is the lowercase hex of the SHA-256 of the certificate the PC saw
        // during the TLS handshake.
        assertEquals(hex(pc.serverCertSha256), txt(service, "fp"));
        assertEquals("TLSv1.3", pc.tlsProtocol);

        String oldId = txt(service, "deviceId");
        // The package is set so only this app's receivers get the rotation request.
        app.sendBroadcast(new Intent("com.motorola.zenvetra.action_change_broadcast_device_id").setPackage(app.getPackageName()));
        // Rotation registers again under a new id, so this waits for a registration carrying a
        // different one.
        await(() -> registered() != null && !oldId.equals(txt(registered(), "deviceId")));
        assertEquals(BleBroadcastHelper.getNonceDeviceId(app), txt(registered(), "deviceId"));

        main.get().findViewById(R.id.toolbar_settings).performClick();
        ActivityController<ReadyForSettingActivity> settings = Robolectric.buildActivity(ReadyForSettingActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ReadyForSettingsFragment fragment = fragment(settings.get(), ReadyForSettingsFragment.class);
        fragment.binding.visibilitySwitch.performClick();
        // Turning the switch off saves the phone as not visible and removes the registration;
        // turning it on restores it.
        assertFalse(CommonUtils.isDeviceVisible(app));
        await(() -> registered() == null);
        fragment.binding.visibilitySwitch.performClick();
        await(() -> registered() != null);

        settings.pause().stop();
        main.pause().stop();
        // Stopping both activities removes the registration, since no screen is in front.
        await(() -> registered() == null);
    }

    @Test
    @Config(shadows = {WifiP2pShadow.class, BusyNsd.class})
    public void aRegistrationThatFailsIsMadeAgainWhenTheIdRotates() throws Exception {
        BusyNsd.busy = true;
        Host.mainScreen();
        wifiConnected();
        // busy is cleared by the first registration attempt, so this waits until the phone has
        // tried and failed.
        await(() -> !BusyNsd.busy);
        assertNull(registered());
        app.sendBroadcast(new Intent("com.motorola.zenvetra.action_change_broadcast_device_id").setPackage(app.getPackageName()));
        // Rotating the id makes the phone register again, and this attempt succeeds.
        await(() -> registered() != null);
        assertEquals(BleBroadcastHelper.getNonceDeviceId(app), txt(registered(), "deviceId"));
    }

    @Test
    public void aDiscoveryThatFailsToStartCanStartAgain() throws Exception {
        wifiConnected();
        Robolectric.buildActivity(SendFilesTransferActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).setup();
        NsdManager nsd = app.getSystemService(NsdManager.class);
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_readyformdns._tcp.").get(0);
        // the system drops a discovery that fails to start, then tells its listener
        nsd.stopServiceDiscovery(discovery);
        discovery.onStartDiscoveryFailed("_readyformdns._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        MdnsManager.getInstance(app).discoverServices();
        // Exactly one listener shows discovery started again and the dropped one did not come
        // back.
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_readyformdns._tcp.").size());
    }

    private static <T> T fragment(FragmentActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get());
    }

    @Test
    public void pcsFoundOverMdnsShowInTheSendFilesListAndLostOnesLeaveIt() throws Exception {
        wifiConnected();
        SendFilesTransferActivity screen = Robolectric.buildActivity(SendFilesTransferActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).setup().get();
        await(() -> registered() != null);
        NsdManager nsd = app.getSystemService(NsdManager.class);
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_readyformdns._tcp.").get(0);

        NsdServiceInfo self = new NsdServiceInfo();
        self.setServiceName(registered().getServiceName());
        self.setServiceType("_readyformdns._tcp.");
        MdnsManager mdns = MdnsManager.getInstance(app);
        // The phone finding its own service name starts no resolve.
        discovery.onServiceFound(self);
        assertNull(mdns.discoveryManager.resolveListener);

        PcPeer pc = pc("PC-1");
        // Without pairing, the PC would not be offered for sending text.
        pc.pair(app); // text goes to paired PCs only
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("PC-1");
        found.setServiceType("_readyformdns._tcp.");
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("PC-1");
        resolved.setServiceType("_readyformdns._tcp.");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(45000);
        resolved.setAttribute("deviceName", "PC-1");
        resolved.setAttribute("deviceId", pc.nonceId);
        // The cap, type, os and fp values only need to be passed through; fp is later shown as the
        // device's fingerprint.
        resolved.setAttribute("cap", String.valueOf(0x10));
        resolved.setAttribute("type", "1");
        resolved.setAttribute("os", "1");
        resolved.setAttribute("fp", "ab12");
        // Completes the resolve the phone started for the found service.
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        await(() -> screen.deviceList.size() == 1);
        DeviceBean shown = screen.deviceList.get(0);
        assertEquals("PC-1", shown.getDeviceName());
        assertEquals(pc.nonceId, shown.getDeviceId());
        assertEquals("127.0.0.1", shown.getHostIp());
        assertEquals(45000, shown.getPort());
        assertEquals("ab12", shown.getCertFingerPrint());
        assertEquals(1, screen.adapter.getItemCount());

        discovery.onServiceLost(found);
        // Losing the service removes the PC from the list.
        await(() -> screen.deviceList.isEmpty());
    }

    @Test
    public void pcPairsThroughAFreshPairingServerAndUnpairs() {
        MotoWebSocketManager.ServerInfo info = PcPeer.serverInfo(app, 0);
        // The pairing server listens on a port from 40000 up to 59999.
        assertTrue(info.getPort() >= 40000 && info.getPort() < 60000);
        PcPeer pc = pc("PC-1");
        JsonObject ok = pc.pair(info);
        // Here the fingerprint is the Base64 of the certificate's SHA-256, unlike the hex form in
        // the mDNS TXT record.
        assertEquals(Base64.getEncoder().encodeToString(pc.serverCertSha256), info.getFp());
        assertEquals("TLSv1.3", pc.tlsProtocol);
        JsonObject device = ok.getAsJsonObject("data").getAsJsonObject("device");
        assertEquals(DeviceIdUtils.getDeviceId(app), device.get("deviceId").getAsString());
        // Pairing stores the PC's key under its real id and its nonce id under its serial number.
        assertEquals(pc.key, AppDatabase.getInstance(app).getDao().getSecretKey(pc.realId));
        assertEquals(pc.nonceId, AppDatabase.getInstance(app).getDao().findBySn(pc.sn).nonceDeviceId);
        // Each server info request yields a fresh token.
        assertNotEquals(info.getToken(), PcPeer.serverInfo(app, 0).getToken());

        // cmd 2 on service 0 with the PC's real id unpairs it, which deletes the stored key.
        pc.sendJson(0, "{\"cmd\":2,\"device\":{\"realDeviceId\":\"" + pc.realId + "\"}}");
        await(() -> AppDatabase.getInstance(app).getDao().getSecretKey(pc.realId) == null);
    }

    @Test
    public void pairingWithAWrongTokenIsRefused() {
        MotoWebSocketManager.ServerInfo info = PcPeer.serverInfo(app, 0);
        PcPeer pc = pc("PC-1");
        // Appending a character makes the token wrong.
        pc.openService(info.getPort(), info.getToken() + "x", 0,
                "{\"cmd\":1,\"device\":{\"realDeviceId\":\"" + pc.realId + "\",\"key\":\"" + pc.key + "\"}}");
        // The phone closes the socket (flag -1) and stores no key.
        assertEquals(-1, next(pc).flag);
        assertNull(AppDatabase.getInstance(app).getDao().getSecretKey(pc.realId));
    }

    @Test
    public void pcFramesAreDecryptedAndDispatchedAndATriggerGetsTheServerInfo() throws Exception {
        PcPeer pc = pairedPcOnMdns("PC-1");
        // A frame to service 1 with cmd 0 and no body asks the phone for its server info.
        pc.sendFrame(1, 0, null);
        PcPeer.Msg reply = next(pc);
        // Flag 1 marks a decrypted frame, flag 0 a plain JSON text.
        assertEquals(1, reply.flag);
        JsonObject request = reply.json();
        assertEquals(1, request.get("cmd").getAsInt());
        JsonArray policies = request.getAsJsonArray("policies");
        // The first policy lists the phone's Wi-Fi address; the second holds the Wi-Fi Direct
        // group name and passphrase at indexes 1 and 2.
        assertEquals("127.0.0.1", policies.get(0).getAsJsonObject().getAsJsonArray("wifi").get(0).getAsString());
        JsonArray wfd = policies.get(1).getAsJsonObject().getAsJsonArray("wfd");
        MotoWifiDirectMgr wifiDirect = MotoWifiDirectMgr.getInstance(app);
        assertEquals(wifiDirect.groupName, wfd.get(1).getAsString());
        assertTrue(wifiDirect.groupName.startsWith("DIRECT-"));
        assertEquals(wifiDirect.generatePassphrase(), wfd.get(2).getAsString());
        // Opening service 1 with the returned port and token must get a JSON reply, and the
        // server's certificate must match the fp sent.
        pc.openService(request.get("wsPort").getAsInt(), request.get("token").getAsString(), 1, "{\"cmd\":1}");
        assertEquals(request.get("fp").getAsString(), Base64.getEncoder().encodeToString(pc.serverCertSha256));
        assertEquals(0, next(pc).flag);

        List<Object[]> responses = new ArrayList<>();
        MotoConnectivityManager manager = MotoConnectivityManager.createInstance(app);
        manager.addListener(7, new RecordingListener(responses));
        // A GATT notification carrying a frame for service 7 reaches the listener registered for 7
        // with the sender's Bluetooth address, cmd 2 and error 5.
        manager.notificationCallback.onGattNotificationResult("AA:BB:CC:DD:EE:01", pc.frame(7, 2, "{\"error\":5}"));
        await(() -> responses.size() == 1);
        DeviceBean device = (DeviceBean) responses.get(0)[0];
        assertEquals("AA:BB:CC:DD:EE:01", device.getBluetoothAddress());
        assertEquals(2, responses.get(0)[1]);
        assertEquals(5, responses.get(0)[2]);
    }

    @Test
    public void aFrameFromAnUnpairedPcIsAnsweredWithUnpair() throws Exception {
        pairedPcOnMdns("PC-1");
        PcPeer stranger = pc("PC-2");
        // Marked paired on the PC's side only, so it sends encrypted frames with a key the phone
        // doesn't hold.
        stranger.paired = true;
        stranger.connectMdns(registered().getPort());
        stranger.sendFrame(1, 0, null);
        PcPeer.Msg reply = next(stranger);
        // The phone answers an unknown sender with flag 3 and an empty body.
        assertEquals(3, reply.flag);
        assertEquals("", reply.text);
    }

    @Test
    public void sendsGoOverThePcsSocketsAndUnpairTellsThePcAndCloses() throws Exception {
        PcPeer pc = pairedPcOnMdns("PC-1");
        MotoConnectivityManager manager = MotoConnectivityManager.createInstance(app);
        DeviceBean device = new DeviceBean(pc.nonceId);
        device.setHostIp("127.0.0.1");
        // A message to a PC that has a socket goes over it as an encrypted frame.
        manager.sendGattMsg(device, "{\"cmd\":3,\"serviceId\":2}", true);
        PcPeer.Msg frame = next(pc);
        assertEquals(1, frame.flag);
        assertEquals(3, frame.json().get("cmd").getAsInt());

        // A WsData message goes as plain JSON, its data field carrying "hi".
        manager.sendMessageToDevice(pc.nonceId, new WsData<>("1", DeviceIdUtils.getDeviceId(app), 9, "hi"));
        PcPeer.Msg json = next(pc);
        assertEquals(0, json.flag);
        assertEquals("hi", json.json().get("data").getAsString());

        // Unpairing sends cmd 2 on service 0 and then closes the socket, which the PC sees as flag
        // -1.
        manager.executor.execute(new DeviceUnpairTask(manager, pc.nonceId, pc.realId));
        JsonObject unpair = next(pc).json();
        assertEquals(0, unpair.get("serviceId").getAsInt());
        assertEquals(2, unpair.getAsJsonObject("data").get("cmd").getAsInt());
        assertEquals(-1, next(pc).flag);
    }

    @Test
    public void aPcFoundOverMdnsIsReachedOnItsOwnServerAndItsRepliesAreRead() throws Exception {
        visiblePhone();
        PcPeer pc = pc("PC-1");
        pc.pair(app);
        // The PC runs its own TLS server and returns its port.
        int port = pc.listen();
        MotoConnectivityManager manager = MotoConnectivityManager.createInstance(app);
        List<Object[]> responses = new ArrayList<>();
        manager.addListener(7, new RecordingListener(responses));
        DeviceBean device = new DeviceBean(pc.nonceId);
        device.setHostIp("127.0.0.1");
        device.setPort(port);
        // The port and fingerprint make the phone connect to the PC as a client instead of waiting
        // on its own server.
        device.setCertFingerPrint(pc.fingerprint);
        manager.sendGattMsg(device, "{\"cmd\":3}", true);
        PcPeer.Msg frame = next(pc);
        assertEquals(1, frame.flag);
        assertEquals(3, frame.json().get("cmd").getAsInt());
        // The phone's connection to the PC's server also uses TLS 1.3.
        assertEquals("TLSv1.3", pc.phone.getSSLSession().getProtocol());

        // The PC's frames on that connection go to the listener for service 7.
        pc.sendFrame(7, 2, "{\"error\":0}");
        await(() -> responses.size() == 1);
        assertEquals(2, responses.get(0)[1]);
    }

    @Test
    public void aSendWithNoSocketFallsBackToGatt() throws Exception {
        PcPeer pc = pairedPcOnMdns("PC-1");
        pc.mdns.closeBlocking();
        // Waits until the phone's server sees the PC's connection gone, so the send has no socket
        // to use.
        await(() -> !MdnsManager.getInstance(app).wsServer.isConnected("127.0.0.1"));
        MotoConnectivityManager manager = MotoConnectivityManager.createInstance(app);
        DeviceBean device = new DeviceBean(pc.nonceId);
        device.setHostIp("127.0.0.1");
        device.setBluetoothAddress("AA:BB:CC:DD:EE:02");
        manager.sendGattMsg(device, "{\"cmd\":3}", true);
        MotoBleService ble = (MotoBleService) Host.service(MotoBleService.class);
        // The send falls back to GATT, recorded under the device's Bluetooth address, and the
        // device stays known to the manager.
        assertTrue(ble.gattManager.registry.hasRecord("AA:BB:CC:DD:EE:02"));
        assertTrue(manager.devices.containsKey(pc.nonceId));
    }

    @Test
    public void wifiDirectGroupIsCreatedWhenMissingAndReplacesAForeignOne() {
        MotoWifiDirectMgr wifiDirect = MotoWifiDirectMgr.getInstance(app);
        String name = wifiDirect.checkIfNeedCreateGroup();
        // The group name is "DIRECT-", 8 letters or digits, then "-RFA".
        assertTrue(name.matches("DIRECT-[A-Za-z0-9]{8}-RFA"));
        AtomicReference<WifiP2pGroup> group = new AtomicReference<>();
        // The group is created asynchronously, so group info is requested until one appears.
        await(() -> {
            wifiDirect.p2pManager.requestGroupInfo(wifiDirect.p2pChannel, group::set);
            Host.idle();
            return group.get() != null;
        });
        assertEquals(name, group.get().getNetworkName());
        assertEquals(wifiDirect.generatePassphrase(), group.get().getPassphrase());
        // The passphrase is the generated one and has at least 8 characters.
        assertTrue(group.get().getPassphrase().length() >= 8);

        WifiP2pGroup foreign = new WifiP2pGroup();
        foreign.setNetworkName("DIRECT-zz-Other");
        shadowOf(wifiDirect.p2pManager).setGroupInfo(wifiDirect.p2pChannel, foreign);
        // Four seconds exceed the 3 s interval between group checks, so the next check looks again
        // and replaces the foreign group under the same name.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        assertEquals(name, wifiDirect.checkIfNeedCreateGroup());
        await(() -> {
            wifiDirect.p2pManager.requestGroupInfo(wifiDirect.p2pChannel, group::set);
            Host.idle();
            return group.get() != null && name.equals(group.get().getNetworkName());
        });
    }

    /** The system's NSD service, busy for the first registration it is asked for while {@code busy} is set. */
    @Implements(NsdManager.class)
    public static class BusyNsd extends ShadowNsdManager {
        /**
         * Set by the test and cleared after the one failure, so only the first registration fails.
         */
        static volatile boolean busy;

        @Implementation
        @Override
        protected void registerService(NsdServiceInfo info, int protocol, NsdManager.RegistrationListener listener) {
            if (busy) {
                listener.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
                busy = false;
            } else {
                super.registerService(info, protocol, listener);
            }
        }
    }

    /** Records the GATT responses of one service. */
    static class RecordingListener implements MotoConnectivityManager.ConnectivityListener {
        final List<Object[]> responses;

        RecordingListener(List<Object[]> responses) {
            this.responses = responses;
        }

        @Override public void onGattResponse(DeviceBean device, int cmd, int error, String message) {
            // Records device, cmd, error and message in that order; tests index the array by these
            // positions.
            responses.add(new Object[] {device, cmd, error, message});
        }

        @Override public void onDeviceUnpaired(String host, String data) {}
        @Override public void onWsConnected(DeviceBean device, org.java_websocket.WebSocket ws, boolean isNew) {}
        @Override public void onWsMessage(DeviceBean device, org.java_websocket.WebSocket ws, String message) {}
        @Override public void onWsDisconnected(DeviceBean device, org.java_websocket.WebSocket ws) {}
        @Override public void onDeviceChanged(DeviceBean device) {}
    }
}
