/*
 * Runs one legacy-mode, connectable, scannable BLE advertising set and rebuilds its two payloads.
 * startAdvertise builds the parameters, the advertising payload and the scan response, then asks
 * the adapter's LE advertiser to start. The shared callback stores the AdvertisingSet once the
 * start succeeds, and then applies updates that were marked pending while no set existed. The
 * advertising flag and advertisingSet together gate the update methods, and stopAdvertise clears
 * both. Payload building reads the name, id, version and capabilities from the
 * AdvertiseController's CapabilityManager, so the casts to AdvertiseController succeed only when
 * the concrete instance is one.
 */
package app.ble.advertise;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.broadcast.ByteArrayUtils;
import app.ble.common.BleConstants;
import app.ble.common.LogHelper;
import app.remote.decoder.DeviceUtils;
import app.util.AppLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAdvertise {
    public BluetoothAdapter adapter;
    public AdvertisingSetParameters parameters;
    public AdvertiseData advertiseData;
    public AdvertiseData scanResponseData;
    public AdvertisingSet advertisingSet;
    public BluetoothLeAdvertiser advertiser;
    public Context context;

    /**
     * Becomes true as soon as a start request is handed to the advertiser, not when the start
     * callback arrives, so a second startAdvertise in between is refused. It drops back to false
     * on a failed or thrown start, and on stop.
     */
    public AtomicBoolean advertising = new AtomicBoolean(false);
    /**
     * Main-looper handler: its messages go to handleAdvertiseMessage, and the ARC path of
     * updateAdvertisingData posts delayed restarts on it.
     */
    public Handler handler = new AdvertiseHandler(Looper.getMainLooper());

    public class AdvertiseHandler extends Handler {
        public AdvertiseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleAdvertiseMessage(msg);
        }
    }

    /**
     * True between a stop request and onAdvertisingSetStopped; cleared early when
     * stopAdvertisingSet throws or when the adapter is off.
     */
    public boolean stopping = false;

    public BaseAdvertise(Context context, BluetoothManager bluetoothManager) {
        this.context = context;
        this.adapter = bluetoothManager.getAdapter();
    }

    /**
     * The same callback instance is passed to both start and stop, because stopAdvertisingSet
     * finds the set to stop by the callback that started it.
     */
    public AdvertisingSetCallback callback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(final AdvertisingSet advertisingSet, int txPower, int status) {
            super.onAdvertisingSetStarted(advertisingSet, txPower, status);
            LogHelper.logInfo("ReadyForAdvertise", "onAdvertisingSetStarted advertisingSet:" + advertisingSet + " status:" + status);
            // A failed start leaves nothing running, so a later start may try again; pending
            // updates wait for that start.
            if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                advertising.set(false);
                return;
            }
            // Stored only on success; the update methods check this field before they touch the
            // set.
            BaseAdvertise.this.advertisingSet = advertisingSet;

            // Apply updates that were requested before the advertising set was available
            AdvertiseController controller = (AdvertiseController) BaseAdvertise.this;
            if (controller.pendingAdvertiseData) {
                LogHelper.logWarn("ReadyForAdvertise", "update pending advertise data");
                controller.pendingAdvertiseData = false;
                controller.updateAdvertisingData();
            }
            if (controller.pendingScanResponseData) {
                LogHelper.logWarn("ReadyForAdvertise", "update pending RSP data");
                controller.pendingScanResponseData = false;
                controller.updateScanResponseData();
            }
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            super.onAdvertisingDataSet(advertisingSet, status);
            LogHelper.logInfo(getLogTag(), "onAdvertisingDataSet advertisingSet:" + advertisingSet + " status:" + status);
        }

        @Override
        public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
            super.onScanResponseDataSet(advertisingSet, status);
            LogHelper.logInfo(getLogTag(), "onScanResponseDataSet advertisingSet:" + advertisingSet + " status:" + status);
        }

        @Override
        public void onAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int txPower, int status) {
            super.onAdvertisingParametersUpdated(advertisingSet, txPower, status);
            LogHelper.logInfo(getLogTag(), "onAdvertisingParametersUpdated advertisingSet:" + advertisingSet + " status:" + status);
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            super.onAdvertisingSetStopped(advertisingSet);
            // Cleared before onAdvertisingStopped runs, so the subclass hook already sees the
            // finished state.
            stopping = false;
            LogHelper.logInfo(getLogTag(), "onAdvertisingSetStopped advertisingSet:" + advertisingSet);
            onAdvertisingStopped();
        }
    };

    public abstract void onAdvertisingStopped();

    public abstract void handleAdvertiseMessage(Message msg);

    public abstract String getLogTag();

    /**
     * Adds the primary service UUID and a 20-byte service data block under READY_FOR_DATA_UUID.
     * Byte 0 packs the version and the screen class, byte 1 the device type, bytes 2-3 the
     * capability bits, and the rest holds the device id. ByteBuffer.allocate zero-fills and
     * array() returns the whole backing array, so an id shorter than 16 bytes leaves trailing
     * zeros, and a longer one makes put throw BufferOverflowException.
     */
    public void buildAdvertiseData() {
        AdvertiseData.Builder advertiseDataBuilder = new AdvertiseData.Builder();
        advertiseDataBuilder.setIncludeTxPowerLevel(false)
                .setIncludeDeviceName(false)
                .addServiceUuid( BleConstants.SERVICE_UUID_PRIMARY);

        CapabilityManager helper = ((AdvertiseController) this).helper;
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // High nibble: advertisement version, low nibble: 2 on large screens (smallest width >= 600dp)
        buffer.put(new byte[]{(byte) ((helper.context.getResources().getConfiguration().smallestScreenWidthDp >= 600.0F ? 2 : 0)
                & 0xf | (helper.version & 0xf) << 4)});
        Context helperContext = helper.context;
        // High nibble fixed to 2, low nibble 7 on ARC devices and 1 otherwise
        buffer.put(new byte[]{(byte) ((DeviceUtils.isArcDevice(helperContext) ? 7 : 1) & 0xf | 0x20)});
        int capabilities = 0;
        // Only capabilityFromApp values feed the advertisement. Because -1 marks a value the app
        // never set, a package known only from its meta-data adds no bits.
        for (String packageName : helper.capabilities.keySet()) {
            CapabilityManager.CapabilityInfo capabilityInfo = helper.capabilities.get(packageName);
            LogHelper.logInfo("ReadyForAdvertiseHelper", "getCapability pkg:" + packageName + " " + capabilityInfo);
            int capabilityFromApp = capabilityInfo.capabilityFromApp;
            if (capabilityFromApp != -1) {
                capabilities |= capabilityFromApp;
            }
        }
        // When no app contributes a bit, whether the map is empty or every value is 0 or -1, the
        // fixed default from BleConstants is advertised instead.
        if (capabilities == 0) {
            capabilities = BleConstants.capability;
        }
        LogHelper.logInfo("ReadyForCapabilityUtils", "capabilityToBytes capabilities:" + Integer.toBinaryString(capabilities));
        // Lower two bytes of the capabilities, little endian
        byte[] capabilityBytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            // Example: capabilities 0x1234 give the bytes 0x34 then 0x12; bits above the lowest 16
            // are dropped.
            capabilityBytes[i] = (byte) (capabilities >> i * 8 & 0xff);
        }
        buffer.put(capabilityBytes);
        LogHelper.logInfo("ReadyForAdvertiseHelper", "deviceId:" + ByteArrayUtils.format(helper.deviceId));
        buffer.put(helper.deviceId);

        advertiseDataBuilder.addServiceData(BleConstants.READY_FOR_DATA_UUID, buffer.array());
        this.advertiseData = advertiseDataBuilder.build();
    }

    /**
     * Reads helper.deviceName on every call, so the bytes last written by DeviceNameObserver are
     * the ones sent.
     */
    public void buildScanResponseData() {
        AdvertiseData.Builder scanResponseDataBuilder = new AdvertiseData.Builder();
        scanResponseDataBuilder.setIncludeTxPowerLevel(false)
                .setIncludeDeviceName(false);

        scanResponseDataBuilder.addServiceData(BleConstants.DEVICE_NAME_DATA_UUID, ((AdvertiseController)BaseAdvertise.this).helper.deviceName);
        this.scanResponseData = scanResponseDataBuilder.build();
    }

    /**
     * Returns true when a start request was accepted or one is already running or in flight. The
     * outcome of the start arrives later in onAdvertisingSetStarted, which resets the flag on
     * failure. Returns false when Bluetooth is off, when there is no LE advertiser, or when the
     * start call throws.
     */
    public boolean startAdvertise() {
        LogHelper.logInfo("ReadyForAdvertise", "startAdvertise multiAd:" + adapter.isMultipleAdvertisementSupported());
        if (!advertising.get()) {

            parameters = new AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setInterval(400)
                    .setScannable(true)
                    .setConnectable(true)
                    .setTxPowerLevel(-7)
                    .build();

            // Both payloads are rebuilt on every start, so a restart picks up capability, id or
            // name changes made in the meantime.
            buildAdvertiseData();
            buildScanResponseData();

            advertiser = adapter.getBluetoothLeAdvertiser();
            if (adapter.isEnabled() && advertiser != null) {
                // Set before the call, so that a failure callback resetting it is not overwritten
                // afterwards.
                advertising.set(true);
                try {
                    advertiser.startAdvertisingSet(parameters, advertiseData, scanResponseData,
                            null, null, callback);
                } catch (Exception e) {
                    AppLog.errorWithThrowable("R4_ReadyForAdvertise", "startAdvertisingSet error!", e);
                    // Nothing was started, so a later start may try again.
                    advertising.set(false);
                }
            }
        } else {
            LogHelper.logInfo("ReadyForAdvertise", "Already start advertising...");
        }
        return advertising.get();
    }

    /**
     * Returns false after a stop request, and also when Bluetooth is off. With Bluetooth off the
     * flags are just cleared, because no stopped callback is awaited.
     */
    public boolean stopAdvertise() {
        LogHelper.logInfo(getLogTag(), "stopAdvertise");
        if (advertising.get()) {
            if (adapter.isEnabled()) {
                if ((advertiser = adapter.getBluetoothLeAdvertiser()) != null) {
                    // Cleared before the stop call, so updates that arrive meanwhile are refused
                    // and a new startAdvertise is not blocked.
                    advertising.set(false);
                    stopping = true;
                    try {
                        advertiser.stopAdvertisingSet(callback);
                    }catch (Exception e){
                        stopping = false;
                        LogHelper.logDebug("BaseDeviceAdvertise", "stopAdvertisingSet error:" + e.toString());
                    }
                }
            } else {
                stopping = false;
                this.advertising.set(false);
            }
        } else {
            LogHelper.logInfo(getLogTag(), "never started...");
        }
        // Dropped on every path, so later non-ARC updates report failure until a new start
        // callback stores a fresh set.
        advertisingSet = null;
        return advertising.get();
    }

    /**
     * Returns true when the update was applied or a restart was scheduled. A false result lets
     * callers such as changeDeviceId mark the data pending for the next successful start.
     */
    public boolean updateAdvertisingData() {
        // On ARC devices the live set is not updated in place. Advertising is stopped, and
        // startAdvertise runs 100 ms later on the main looper, where it rebuilds the payload.
        if (DeviceUtils.isArcDevice(context)) {
            if (advertising.get()) {
                LogHelper.logInfo("ReadyForAdvertise", "updateAdvertisingData for arc");
                stopAdvertise();
                handler.postDelayed(BaseAdvertise.this::startAdvertise, 100);
                return true;
            } else {
                LogHelper.logWarn("ReadyForAdvertise", "updateAdvertisingData for arc fail state is false");
                return false;
            }
        } else {
            // Both checks are needed, because the flag turns true before the start callback
            // supplies the set.
            if (advertising.get() && advertisingSet != null) {
                LogHelper.logInfo("ReadyForAdvertise", "updateAdvertisingData");
                buildAdvertiseData();
                advertisingSet.setAdvertisingData(advertiseData);
                return true;
            } else {
                LogHelper.logWarn("ReadyForAdvertise", "updateAdvertisingData fail pending state:" + advertising.get());
                return false;
            }
        }
    }

    /**
     * Unlike updateAdvertisingData there is no ARC restart path here; every device needs a live
     * set for this update.
     */
    public boolean updateScanResponseData() {
        if (advertising.get() && advertisingSet != null) {
            LogHelper.logInfo("ReadyForAdvertise", "updateScanResponseData");
            buildScanResponseData();
            advertisingSet.setScanResponseData(scanResponseData);
            return true;
        } else {
            LogHelper.logInfo("ReadyForAdvertise", "updateScanResponseData fail pending state:" + advertising.get());
            return false;
        }
    }
}
