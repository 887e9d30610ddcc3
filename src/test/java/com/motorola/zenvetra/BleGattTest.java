/*
 * Exercises the app's GATT path through MotoBleService under Robolectric. As a server, the app
 * answers writes from a PC with indications; as a client, it connects to a PC, discovers its
 * ReadyFor characteristic and writes queued requests. Indications plays the PC's confirm of an
 * indication, SmallMtu caps the MTU a PC accepts, and setUp rebuilds the app's singletons and
 * starts the service. Work reaches the app on the main looper and on other threads, so tests poll
 * with await. The scan tests feed hand-built advertisements to the running scans.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import app.ble.broadcast.BleBroadcastHelper;
import app.ble.broadcast.BleManagerHolder;
import app.ble.common.BleConstants;
import app.connectivity.MotoConnectivityManager;
import app.db.PairedDevice;
import app.device.BleServiceManager;
import app.device.DiscoveryManager;
import app.util.CommonUtils;

import ble.gatt.BleGattManager;
import ble.gatt.GattServer;

import com.motorola.bleservice.IBleScanCallback;
import com.motorola.bleservice.IGattNotificationCallback;
import com.motorola.bleservice.IGattRequestCallback;
import com.motorola.bleservice.MotoBleService;
import com.motorola.bleservice.device.discovery.BleDeviceScanResult;
import com.motorola.bleservice.device.discovery.FileExAllianceDevice;
import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.db.AppDatabase;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** GATT messaging with a PC, as server and as client, and the scan for nearby PCs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleGattTest.Indications.class)
public class BleGattTest {
    private Application app;

    /** The stack's side of an indication, which Robolectric's shadow lacks: sent, then confirmed. */
    @Implements(BluetoothGattServer.class)
    public static class Indications extends ShadowBluetoothGattServer {
        static final List<byte[]> sent = new ArrayList<>();

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm) {
            // Plain notifications return false and are not recorded; only indications, which ask
            // for a confirm, are recorded.
            if (!confirm) {
                return false;
            }
            synchronized (sent) {
                // The value is cloned so that a later setValue on the same characteristic can't
                // change a message already recorded.
                sent.add(characteristic.getValue().clone());
            }
            // The posted onNotificationSent with status 0 plays the PC's confirm, and it arrives
            // when the main looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> getGattServerCallback().onNotificationSent(device, 0));
            return true;
        }
    }

    /** A PC whose stack takes an MTU of at most 185. */
    @Implements(BluetoothGatt.class)
    public static class SmallMtu extends ShadowBluetoothGatt {
        @Implementation
        protected boolean requestMtu(int mtu) {
            // The shadow is asked for at most 185 whatever the app requests, so the app works with
            // a smaller MTU than it asked for.
            return super.requestMtu(Math.min(mtu, 185));
        }
    }

    @Before
    public void setUp() {
        // The app's singletons outlive a test's Application: they are built again for this one.
        BleManagerHolder.sInstance = null;
        BleGattManager.instance = null;
        BleServiceManager.instance = null;
        MotoConnectivityManager.instance = null;
        DiscoveryManager.instance = null;
        AppDatabase.instance = null;
        // sent is static, so indications left over from an earlier test are dropped.
        Indications.sent.clear();
        app = Host.setUp();
        // Starting advertising as the app does is what starts MotoBleService, which ble() and
        // service() then find through Host.
        CommonUtils.startBleAdvertiseIfVisible(app);
        Host.runStartedServices();
    }

    private static MotoBleService ble() {
        return (MotoBleService) Host.service(MotoBleService.class);
    }

    private static MotoBleService.ServiceBinder service() {
        return (MotoBleService.ServiceBinder) ble().binder;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep in between, about 5 s in all; if the 251st
        // check still fails, the assertion stops the test. Each round idles the main looper to run
        // what the app posted there, and the sleep gives the app's other threads time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 250);
            Host.idle();
            Thread.sleep(20);
        }
    }

    private static IGattRequestCallback results(List<Integer> results) {
        return new IGattRequestCallback.Stub() {
            @Override
            public void onGattRequestResult(int status) {
                results.add(status);
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        };
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** A message from a PC that this phone has no key for: its nonce id, "encrypted", iv and data. */
    private static byte[] fromUnknownPc() {
        // 40 bytes: a random 16-byte id, the byte 1, then 23 random bytes, so the id is one that
        // no paired PC has.
        return ByteBuffer.allocate(40).put(random(16)).put((byte) 1).put(random(23)).array();
    }

    /** What the app answers an unknown PC: its own nonce id and "not paired" (3). */
    private byte[] unpairRequest() {
        // 17 bytes: this phone's current 16-byte nonce id followed by the byte 3.
        return ByteBuffer.allocate(17).put(BleBroadcastHelper.getCurrentNonceDeviceIdBytes(app)).put((byte) 3).array();
    }

    @Test
    public void serverTakesPcWritesAndIndicatesRequests() throws Exception {
        MotoConnectivityManager.createInstance(app);
        BleGattManager gatt = ble().gattManager;
        // The server opens asynchronously, so its characteristic can be looked up only after
        // serverOpen is set.
        await(() -> gatt.server.serverOpen);
        BluetoothGattServer server = gatt.server.server;
        BluetoothGattCharacteristic readyFor =
                server.getService(BleConstants.PRIMARY_UUID).getCharacteristic(BleConstants.CHARACTERISTIC_UUID_722);
        String address = "11:22:33:44:55:01";
        BluetoothDevice pc = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        shadowOf(server).notifyConnection(pc);
        // The app answers the unknown PC's write with its first indication, the unpair request, so
        // index 0 of sent holds it.
        shadowOf(server).notifyOnCharacteristicWriteRequest(pc, 1, readyFor, false, true, 0, fromUnknownPc());
        await(() -> Indications.sent.size() == 1);
        assertArrayEquals(unpairRequest(), Indications.sent.get(0));
        assertTrue(service().isGattConnected(address));

        List<Integer> results = new ArrayList<>();
        // The app's own request goes out as the second indication, at index 1, and its callback
        // reports 0 once the confirm comes back.
        service().sendGattRequest(1, address, true, "hello".getBytes(StandardCharsets.UTF_8), results(results));
        await(() -> results.size() == 1);
        assertEquals(Integer.valueOf(0), results.get(0));
        assertEquals("hello", new String(Indications.sent.get(1), StandardCharsets.UTF_8));

        // The disconnection is seen at once, with no idling before the check.
        shadowOf(server).notifyDisconnection(pc);
        assertFalse(service().isGattConnected(address));
    }

    /** The PC's GATT server, as the phone finds it once the link is up; gives its ReadyFor characteristic. */
    private BluetoothGattCharacteristic pcLinkUp(BluetoothGatt gatt, BluetoothDevice pc) {
        BluetoothGattService service = new BluetoothGattService(BleConstants.PRIMARY_UUID, 0);
        BluetoothGattCharacteristic readyFor = new BluetoothGattCharacteristic(BleConstants.CHARACTERISTIC_UUID_722, 40, 16);
        readyFor.addDescriptor(new BluetoothGattDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR_UUID, 16));
        service.addCharacteristic(readyFor);
        // The PC is also registered as connected with the service's BluetoothManager before the
        // connection callback fires.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(ble().bluetoothManager).addDevice(7, BluetoothGatt.STATE_CONNECTED, pc);
        shadowOf(gatt).notifyConnection(pc.getAddress());
        // Advancing the main looper by a second runs the steps the app queues after connecting,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return readyFor;
    }

    @Test
    public void clientConnectsDiscoversAndWritesQueuedRequests() throws Exception {
        MotoConnectivityManager.createInstance(app);
        Host.idle();
        String address = "11:22:33:44:55:02";
        BluetoothDevice pc = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        List<Integer> results = new ArrayList<>();
        // Both requests are sent before any link exists. The first one makes the app open the GATT
        // connection, which the test then takes from the device's shadow.
        service().sendGattRequest(1, address, true, "first".getBytes(StandardCharsets.UTF_8), results(results));
        service().sendGattRequest(1, address, true, "second".getBytes(StandardCharsets.UTF_8), results(results));

        BluetoothGatt gatt = shadowOf(pc).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic readyFor = pcLinkUp(gatt, pc);
        BluetoothGattDescriptor cccd = readyFor.getDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR_UUID);

        // Both requests succeed in order: indications are enabled on the descriptor first, and the
        // last bytes written are the second request's.
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(0, 0), results);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, cccd.getValue());
        assertEquals("second", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        assertTrue(service().isGattConnected(address));

        // An indication from the PC reaches the app, which answers over the same link.
        byte[] indication = fromUnknownPc();
        readyFor.setValue(indication);
        // The test calls the app's GATT callback directly with the new value, as the stack would
        // on an indication.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readyFor, indication);
        await(() -> Arrays.equals(unpairRequest(), shadowOf(gatt).getLatestWrittenBytes()));

        // The disconnect waits while a request is still being written.
        await(() -> service().disconnectGattService(address) && !shadowOf(gatt).isConnected());
        Host.idle();
        assertFalse(service().isGattConnected(address));
    }

    @Test
    @Config(shadows = SmallMtu.class)
    public void clientWritesRequestsOverTheMtuThePcTakes() throws Exception {
        MotoConnectivityManager.createInstance(app);
        Host.idle();
        String address = "11:22:33:44:55:09";
        BluetoothDevice pc = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        List<Integer> results = new ArrayList<>();
        service().sendGattRequest(1, address, true, "first".getBytes(StandardCharsets.UTF_8), results(results));

        BluetoothGatt gatt = shadowOf(pc).getBluetoothGatts().get(0);
        pcLinkUp(gatt, pc);

        await(() -> results.size() == 1);
        assertEquals(Collections.singletonList(0), results);
        // With the capped MTU, the short request still goes out whole and reports 0.
        assertEquals("first", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }

    /** Closing the server waits for a GATT callback that is adding a client on a binder thread. */
    @Test
    public void closingTheServerWaitsForAClientBeingAdded() throws Exception {
        GattServer server = ble().gattManager.server;
        await(() -> server.serverOpen);
        BluetoothGattServer stack = server.server;
        BluetoothDevice pc = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:0A");
        CountDownLatch adding = new CountDownLatch(1);
        Thread binderThread = new Thread(() -> {
            // The thread holds the clients lock for 300 ms, and the latch makes sure it holds the
            // lock before closeServer is called. closeServer has to wait for the lock, so the
            // client added in the meantime is removed as well and its connection cancelled.
            synchronized (server.clients) {
                adding.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                server.addClient(pc.getAddress(), pc, 1);
            }
        });
        binderThread.start();
        adding.await();
        server.closeServer();
        binderThread.join();
        assertTrue(server.clients.isEmpty());
        assertTrue(shadowOf(stack).isConnectionCancelled(pc));
    }

    /** Another process calls a client's callbacks through their binders. */
    @Test
    public void callbacksAnswerThroughTheirBinders() throws Exception {
        List<Integer> results = new ArrayList<>();
        // Stub.Proxy sends the call through the callback's binder, which in the same process
        // dispatches it back to the Stub's method; 33 is only a marker value.
        new IGattRequestCallback.Stub.Proxy(results(results).asBinder()).onGattRequestResult(33);
        assertEquals(Collections.singletonList(33), results);

        List<String> notified = new ArrayList<>();
        IGattNotificationCallback notifications = new IGattNotificationCallback.Stub() {
            @Override
            public void onGattNotificationResult(String address, byte[] value) {
                notified.add(address + " " + new String(value, StandardCharsets.UTF_8));
            }

            @Override
            public android.os.IBinder asBinder() {
                return this;
            }
        };
        new IGattNotificationCallback.Stub.Proxy(notifications.asBinder())
                .onGattNotificationResult("11:22:33:44:55:0B", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("11:22:33:44:55:0B hello"), notified);
    }

    /** A PC's advertisement: the ReadyFor service with version 1, a Windows PC, its capabilities and id; its name. */
    private static ScanResult advertisement(String address, byte[] id, int capabilities, String name) {
        // Builds raw advertising structures: each starts with a length byte that counts the type
        // and payload, then the type; 0x03 lists 16-bit service UUIDs and 0x16 carries service
        // data. The first data block is 23 bytes: type 1, UUID 2, the two header bytes 2,
        // capabilities 2 and the 16-byte id. The name block is 30 bytes: type 1, UUID 2 and the
        // name cut or zero-padded to 27. Little-endian order writes the 16-bit values low byte
        // first.
        ByteBuffer frame = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 3).put((byte) 0x03).putShort((short) 0x5246);
        frame.put((byte) 23).put((byte) 0x16).putShort((short) 0x5246).put((byte) 0x10).put((byte) 0x24)
                .putShort((short) capabilities).put(id);
        if (name != null) {
            frame.put((byte) 30).put((byte) 0x16).putShort((short) 0x0720)
                    .put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 27));
        }
        // Only the bytes written so far are parsed, so the unused tail of the 62-byte buffer isn't
        // read as further blocks; at most 4 + 24 + 31 = 59 bytes are written.
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(frame.array(), frame.position()));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos());
    }

    /** The stack hands an advertisement to every running scan whose filters match it. */
    private static void receive(ScanResult result) {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // Only scans whose filters match receive the result, as the stack would filter, and it
            // is delivered as an all-matches callback.
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        Host.idle();
    }

    private static byte[] nonceId(String deviceId) {
        // Builds a fresh nonce id for the given device id with the app's own broadcast builder and
        // 8 random bytes.
        return BleBroadcastHelper.buildBroadcastBytes(BleBroadcastHelper.decodeBase64(deviceId), random(8));
    }

    @Test
    public void sendFilesScreenListsNearbyPcs() throws Exception {
        String officeId = BleBroadcastHelper.encodeBase64(random(16));
        // The Office PC is paired beforehand under a random id, so its advertisement can be
        // recognised only through the nonce id.
        AppDatabase.getInstance(app).getDao().insert(new PairedDevice(officeId,
                BleBroadcastHelper.encodeBase64(random(32)), "Office PC", System.currentTimeMillis(), null, "SN1"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        SendFilesTransferActivity screen =
                Robolectric.buildActivity(SendFilesTransferActivity.class, share).setup().windowFocusChanged(true).get();
        DiscoveryManager discovery = DiscoveryManager.getInstance(app);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The screen starts discovery. The test waits until the paired PC is loaded and a scan is
        // running before anything is advertised.
        await(() -> discovery.knownDevices.size() == 1 && !scanner.getActiveScans().isEmpty());

        // Office PC advertises no name yet is listed under its paired name, and Lab PC takes the
        // name it advertises. Printer PC differs only in having capabilities 0x01 instead of 0x10,
        // and it is left out.
        receive(advertisement("11:22:33:44:55:03", nonceId(officeId), 0x10, null));
        receive(advertisement("11:22:33:44:55:04", random(16), 0x10, "Lab PC"));
        receive(advertisement("11:22:33:44:55:05", random(16), 0x01, "Printer PC"));
        await(() -> screen.deviceList.size() == 2);
        // The list keeps the order in which the PCs were heard.
        assertEquals(Arrays.asList("Office PC", "Lab PC"),
                screen.deviceList.stream().map(DeviceBean::getDeviceName).collect(Collectors.toList()));
    }

    /** One PC under a new address stays one entry; PCs unheard for 45 s drop out. */
    @Test
    public void scanListMergesAndExpires() throws Exception {
        List<List<ReadyForDevice>> lists = new ArrayList<>();
        // Each scan callback delivers the whole current list, so the last element of lists is the
        // latest state.
        service().startScanDevice(1, new IBleScanCallback.Stub() {
            @Override
            public void onScanningResult(int code, BleDeviceScanResult result) {
                lists.add(result.readyDevices);
            }
        });
        byte[] id = random(16);
        receive(advertisement("11:22:33:44:55:06", id, 0x10, "Lab PC"));
        // The same id heard from a new address replaces the entry, which leaves Lab PC under its
        // newer address ending in 07, ahead of Desk PC.
        receive(advertisement("11:22:33:44:55:07", id, 0x10, "Lab PC"));
        receive(advertisement("11:22:33:44:55:08", random(16), 0x10, "Desk PC"));
        List<ReadyForDevice> last = lists.get(lists.size() - 1);
        assertEquals(2, last.size());
        assertEquals("11:22:33:44:55:07", last.get(0).getBluetoothAddress());

        // The cache keeps wall-clock times: Lab PC last heard 45 s ago goes with the next advertisement.
        ble().bleCore.deviceDiscovery.deviceCache.cachedDevices.get(0).seenTime -= 45_000;
        // Desk PC is heard again with its own id, taken from the list, so it stays while Lab PC is
        // dropped.
        receive(advertisement("11:22:33:44:55:08", last.get(1).getDeviceIdBytes(), 0x10, "Desk PC"));
        last = lists.get(lists.size() - 1);
        assertEquals(1, last.size());
        assertEquals("Desk PC", last.get(0).getDeviceName());

        // Advancing the looper by 45 s with nothing heard expires Desk PC too, and the last list
        // delivered is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(lists.get(lists.size() - 1).isEmpty());
    }

    /** A scan the stack failed to start leaves none running, so the next request starts one. */
    @Test
    public void scanStartsAgainAfterAFailure() throws Exception {
        List<Integer> codes = new ArrayList<>();
        IBleScanCallback callback = new IBleScanCallback.Stub() {
            @Override
            public void onScanningResult(int code, BleDeviceScanResult result) {
                codes.add(code);
            }
        };
        service().startScanDevice(1, callback);
        ScanCallback scan = ble().bleCore.deviceDiscovery.scanCallback;
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The stack keeps no scan that failed.
        scanner.stopScan(scan);
        // The app passes the failure on to its caller as code 5.
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        Host.idle();
        assertEquals(Collections.singletonList(5), codes);

        service().startScanDevice(1, callback);
        // The second request registers the same ScanCallback with the scanner again, so the app
        // did not treat the failed scan as still running.
        assertTrue(shadowOf(scanner).getScanCallbacks().contains(scan));
    }

    /** A scan result crosses to another process whole: each list, and a PC under a new id stays a new device. */
    @Test
    public void scanResultCrossesAParcelWhole() {
        // The two devices differ only in their id strings, so after the parcel round trip they
        // must still compare unequal.
        ReadyForDevice before = new ReadyForDevice("TGFiIFBDIDE", "Lab PC", true, 0x10, (short) 1, (short) 1,
                "11:22:33:44:55:0C", 1, false, 0);
        ReadyForDevice after = new ReadyForDevice("TGFiIFBDIDI", "Lab PC", true, 0x10, (short) 1, (short) 1,
                "11:22:33:44:55:0C", 1, false, 0);
        Parcel parcel = Parcel.obtain();
        new BleDeviceScanResult(Arrays.asList(before, after), Collections.singletonList(new FileExAllianceDevice()), null)
                .writeToParcel(parcel, 0);
        // The data position is rewound to the start, because writing left it at the end of what
        // was written.
        parcel.setDataPosition(0);
        BleDeviceScanResult received = BleDeviceScanResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1, received.fileExDevices.size());
        assertNotEquals(received.readyDevices.get(0), received.readyDevices.get(1));
    }
}
