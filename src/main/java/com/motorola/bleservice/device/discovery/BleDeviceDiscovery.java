/*
 * Runs one shared BLE scan for many binder clients and turns advertisements into cached device
 * lists that it pushes back to them. Clients are added with addClientRecord and served by
 * startScan. The first startScan begins a filtered, balanced-mode scan, and later calls get the
 * cached results at once. handleScanResult parses each result into the CachedBleDeviceManager and,
 * when the cache changes, sends it to every client with code 0; a scan failure sends code 5, and
 * 45 seconds without a result clears the cache and sends code 0. Removing the last client stops
 * the scan, clears the cache and drops pending messages.
 */
package com.motorola.bleservice.device.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Base64;

import app.ble.common.BleConstants;
import app.ble.common.BleUtils;
import app.ble.common.LogHelper;
import app.ble.broadcast.DeviceNameUtils;
import c.d.a.device.CachedBleDeviceManager;
import app.util.CommonUtils;

import com.motorola.bleservice.IBleScanCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleDeviceDiscovery {
    private static final String TAG = "BleDeviceDiscovery";
    /**
     * 120000 ms. When it is reached, handleScanTimeOut only logs.
     */
    static final int MAX_SCAN_TIME = 2 * 60 * 1000;
    /**
     * 45000 ms. It is rescheduled on every accepted scan result, so it fires only after that long
     * without one.
     */
    static final int MAX_SCAN_NODEVICE = 45 * 1000;
    /**
     * Guarded by synchronizing on the list itself, which is also the lock taken by notifyClient
     * and removeDeadRecords.
     */
    public final ArrayList<ClientRecord> clientRecords = new ArrayList<>();
    public Context context;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bleScanner;

    public BleDeviceDiscovery.LocationReceiver locationReceiver;
    public LocationManager locationManager;
    private static final int MSG_FOUND_DEVICE = 1;

    private static final int MSG_NO_DEVICE_ERROR = 7;

    private static final int MSG_SCAN_FAILED = 4;

    /**
     * The scanner reports advertisements that match either of the two filters added in the
     * constructor.
     */
    public List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Set by startScan and cleared by cleanupScan or onScanFailed. While it is false, onScanResult
     * drops results.
     */
    public AtomicBoolean scanning = new AtomicBoolean(false);

    public ScanSettings scanSettings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .build();

    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A failed scan keeps no timeout and leaves nothing scanning, so a later startScan
            // starts anew. Clients learn of the failure through code 5 on the handler thread.
            scanning.set(false);
            handler.removeMessages(DiscoveryHandler.MSG_SCAN_TIMEOUT);
            LogHelper.logError(TAG, "Scan fail. Error code: " + new Integer(errorCode).toString());
            handler.obtainMessage(MSG_SCAN_FAILED).sendToTarget();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (!scanning.get()) {
                LogHelper.logWarn(TAG, "ble scan has stopped ignore the pending result");
                return;
            }

            // Every accepted result cancels the two-minute timeout and restarts the 45-second
            // no-device timer. For example, results at 0 s and 30 s push the no-device message to
            // 75 s.
            handler.removeMessages(DiscoveryHandler.MSG_SCAN_TIMEOUT);
            handleScanResult(BleDeviceDiscovery.this, callbackType, result);

            if (handler.hasMessages(MSG_NO_DEVICE_ERROR)) {
                handler.removeMessages(MSG_NO_DEVICE_ERROR);
            }
            handler.sendMessageDelayed(handler.obtainMessage(MSG_NO_DEVICE_ERROR), MAX_SCAN_NODEVICE);
        }
    };
    public Handler handler;
    public CachedBleDeviceManager deviceCache;

    /**
     * Holds binders whose callback threw RemoteException in notifyClient. removeDeadRecords drains
     * the list under the clientRecords lock.
     */
    public final ArrayList<IBinder> deadBinders = new ArrayList<>();

    public BleDeviceDiscovery(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.scanFilters.add(BleConstants.PRIMARY_SCAN_FILTER);
        this.scanFilters.add(BleConstants.SECONDARY_SCAN_FILTER);

        CommonUtils.readIsPrcProperty();

        deviceCache = new CachedBleDeviceManager();
        // Uses the main looper, so found-device, timeout, no-device and failure messages are
        // handled on the main thread.
        handler = new BleDeviceDiscovery.DiscoveryHandler(Looper.getMainLooper());
        locationManager =
                (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        locationReceiver = new BleDeviceDiscovery.LocationReceiver();
    }

    /**
     * Stops the scanner only when a scan is marked running and Bluetooth is on; with Bluetooth off
     * it only clears the flag. In every case it empties the device cache and drops all pending
     * handler messages, so no earlier timeout or no-device notice fires after cleanup. An
     * exception from stopScan is logged and swallowed.
     */
    public final void cleanupScan() {
        if (scanning.get()) {
            if (!bluetoothAdapter.isEnabled()) {
                scanning.set(false);
            } else {
                if (bleScanner == null) {
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                }

                LogHelper.logInfo(TAG, "cleanup stop Scanning");
                scanning.set(false);

                if (bleScanner != null) {
                    try {
                        bleScanner.stopScan(scanCallback);
                    } catch (Exception e) {
                        LogHelper.logError(TAG, "stopScan error:" + e.toString());
                    }
                }
            }
        }
        deviceCache.clearAll();
        handler.removeCallbacksAndMessages(null);
        scanning.set(false);
    }

    /**
     * The same binder object, compared by identity, returns its existing record, so repeated calls
     * add nothing. A new record stores the uid and pid of the current binder call; outside a
     * binder transaction these are this process's own ids. callback and scanType are not set here.
     * If linkToDeath throws, null is returned and nothing is added.
     */
    public final ClientRecord addClientRecord(IBinder binder) {
        synchronized (clientRecords) {
            int recordCount = clientRecords.size();
            for (int i = 0; i < recordCount; i++) {
                ClientRecord r = clientRecords.get(i);
                if (binder == r.binder) {
                    LogHelper.logInfo(TAG, "Already existed:" + r);
                    return r;
                }
            }
            ClientRecord newr = new ClientRecord();
            newr.binder = binder;
            newr.deathRecipient = new BinderDeathRecipient(binder);
            int callerUid = Binder.getCallingUid();
            int callerPid = Binder.getCallingPid();
            newr.callerUid = callerUid;
            newr.callerPid = callerPid;

            try {
                binder.linkToDeath(newr.deathRecipient, 0);
            } catch (RemoteException ex) {
                LogHelper.logError(TAG, "LinkToDeath "
                        + "remote exception sending to r=" + newr + " e=" + ex);
                return null;
            }
            clientRecords.add(newr);

            LogHelper.logInfo(TAG, "add a new record:" + newr);
            return newr;
        }
    }

    /**
     * Removes only the first record with this binder. Whenever the list is empty afterwards, even
     * if the binder was never in it, the whole scan is cleaned up.
     */
    public final void removeClientRecord(IBinder binder) {
        synchronized (clientRecords) {
            int N = clientRecords.size();
            for (int i = 0; i < N; i++) {
                ClientRecord r = clientRecords.get(i);
                if (r.binder == binder) {
                    LogHelper.logInfo(TAG, "remove binder:" + binder);
                    if (r.deathRecipient != null) {
                        try {
                            // If the recipient is no longer linked, NoSuchElementException is
                            // logged and the record is still removed.
                            binder.unlinkToDeath(r.deathRecipient, 0);
                        } catch (NoSuchElementException e) {
                            LogHelper.logInfo(TAG, "UnlinkToDeath "
                                    + "NoSuchElementException sending to r=" + r + " e=" + e);
                        }
                    }
                    clientRecords.remove(i);
                    break;
                }
            }
            if (clientRecords.size() == 0) {
                LogHelper.logInfo(TAG, "removeClientRecord cleanup");
                cleanupScan();
            }
        }
    }

    /**
     * When no scan is marked running, the flag is set first. If Bluetooth is off or no scanner is
     * available, the flag stays true without a scan and true is returned, so a later call takes
     * the already-scanning branch. When a scan is already running, this record receives the cached
     * results at once with code 0, and then dead clients are pruned.
     */
    public final boolean startScan(ClientRecord record) {
        if (!scanning.get()) {
            LogHelper.logInfo(TAG, "start Scanning");
            scanning.set(true);

            if (!bluetoothAdapter.isEnabled()) {
                LogHelper.logWarn(TAG, "start Scanning pending as BT is off");
                return scanning.get();
            }

            if (bleScanner == null) {
                bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            }

            if (bleScanner != null) {
                bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                // Drops any earlier timeout so that only one two-minute message is pending.
                handler.removeMessages(DiscoveryHandler.MSG_SCAN_TIMEOUT);
                handler.sendEmptyMessageDelayed(DiscoveryHandler.MSG_SCAN_TIMEOUT, MAX_SCAN_TIME);
            }
        } else {
            LogHelper.logInfo(TAG, "already scanning post directly...");
            notifyClient(0, record);
            removeDeadRecords();
        }
        return scanning.get();
    }

    /**
     * Record for client who added to a list to recieve result of scan.
     *
     */
    public static class ClientRecord {
        /**
         * Binder interface that notifyClient calls. It is not set by addClientRecord.
         */
        public IBleScanCallback callback;
        public IBinder binder;

        @Override
        public String toString() {
            return "{"
                    + ("binder=" + binder)
                    + ("callback=" + callback)
                    + ("scanType=" + scanType)
                    + (" callerPid=" + callerPid)
                    + ("callerUid=" + callerUid)
                    + "}";
        }

        /**
         * Chooses what a code-0 notification carries: 1 gets ready-for devices, 4 gets UWB
         * devices, and any other value gets nothing.
         */
        public int scanType;
        /**
         * Linked in addClientRecord and unlinked in removeClientRecord.
         */
        public BleDeviceDiscovery.BinderDeathRecipient deathRecipient;
        public int callerUid;
        public int callerPid;
    }

    /**
     * A nonzero code is sent as is, with a null result, to a client of any scan type. For code 0
     * the cached devices are copied into a new list, so the client receives a snapshot, and the
     * two other lists are null. On RemoteException the binder is only queued in deadBinders,
     * because removing it here would change clientRecords while notifyAllClients is iterating over
     * it.
     */
    public final void notifyClient(int resultCode, ClientRecord r) {
        synchronized (clientRecords) {
            try {
                if (resultCode != 0) {
                    r.callback.onScanningResult(resultCode, null);
                    return;
                }
                BleDeviceScanResult result = null;
                switch (r.scanType) {
                    case 1:
                        List<ReadyForDevice> cachedReadyDevices = new ArrayList<>();
                        cachedReadyDevices.addAll(deviceCache.getReadyForDevices());
                        result = new BleDeviceScanResult(cachedReadyDevices, null, null);
                        break;
                    case 2:
                        break;
                    case 4:
                        List<UwbDevice> cachedUwbDevices = new ArrayList<>();
                        cachedUwbDevices.addAll(deviceCache.readyUwbDevices);
                        result = new BleDeviceScanResult(null, null, cachedUwbDevices);
                        break;
                    default:
                        break;
                }
                // Clients of other scan types are not notified of results.
                if (result != null) {
                    r.callback.onScanningResult(resultCode, result);
                }
            } catch (RemoteException ex) {
                LogHelper.logError(TAG, "handleScanResult RemoteException");
                deadBinders.add(r.binder);
            }
        }
    }

    /**
     * Java monitors are reentrant, so the synchronized block in notifyClient nests inside this
     * one. Dead binders are removed only after the loop has ended.
     */
    public final void notifyAllClients(int resultCode) {
        synchronized (clientRecords) {
            for (ClientRecord r : clientRecords) {
                notifyClient(resultCode, r);
            }
        }
        removeDeadRecords();
    }

    /**
     * Each removeClientRecord call can run cleanupScan when the list becomes empty, which also
     * clears the handler's pending messages.
     */
    public final void removeDeadRecords() {
        // Under the same lock as notifyClient, which adds to deadBinders.
        synchronized (clientRecords) {
            if (deadBinders.size() > 0) {
                for (IBinder binder : deadBinders) {
                    LogHelper.logInfo(TAG, "handleTobeRemoveRecord: binder:" + binder);
                    removeClientRecord(binder);
                }
                deadBinders.clear();
            }
        }
    }

    /**
     * The what codes are 1 found device, 2 scan timeout, 4 scan failure and 7 no device. Any other
     * code is logged as an error.
     */
    public class DiscoveryHandler extends Handler {
        private static final int MSG_SCAN_TIMEOUT = 2;
        public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FOUND_DEVICE:
                    // On this route msg.arg1 carries the callback type and msg.obj carries the
                    // ScanResult.
                    handleScanResult(BleDeviceDiscovery.this, msg.arg1, (ScanResult) msg.obj);
                    break;
                case MSG_SCAN_TIMEOUT:
                    BleDeviceDiscovery.ClientRecord r = (BleDeviceDiscovery.ClientRecord) msg.obj;
                    handleScanTimeOut(r);
                    break;
                case MSG_NO_DEVICE_ERROR:
                    handleScanNoDevice();
                    break;

                case MSG_SCAN_FAILED:
                    handleScanFailed();
                    break;
                default:
                    LogHelper.logError(TAG, "received an unkown message : " + msg.what);
            }
        }
    }

    private void handleScanFailed() {
        LogHelper.logInfo(TAG, "handleScanFailed");
        notifyAllClients(5);
    }

    /**
     * Because the cache is emptied first, the code-0 notification gives clients of type 1 and 4
     * empty lists.
     */
    private void handleScanNoDevice() {
        LogHelper.logInfo(TAG, "handleScanNoDevice");
        deviceCache.clearAll();
        notifyAllClients(0);
    }

    private void handleScanTimeOut(BleDeviceDiscovery.ClientRecord record) {
        LogHelper.logInfo(TAG, "handleScanTimeOut 2 min later, no device found");
    }

    /**
     * Parses the scan result into a cached device and notifies all clients
     * when the device cache changed.
     */
    public static void handleScanResult(BleDeviceDiscovery discovery, int callbackType, ScanResult result) {
        if (result.getScanRecord() != null) {

            LogHelper.logInfo(TAG, "handleScanResult rawData:" + BleUtils.toHex(result.getScanRecord().getBytes(), ""));
        } else {
            LogHelper.logInfo(TAG, "handleScanResult rawData null");
        }
        CachedBleDeviceManager deviceCache = discovery.deviceCache;
        ScanRecord scanRecord = result.getScanRecord();
        boolean changed;
        // Records without service UUIDs are neither merged nor pruned, and no client is notified
        // for them.
        if (scanRecord != null && scanRecord.getServiceUuids() != null) {
            // Primary-filter matches are parsed as ready-for frames, and records that list the
            // file-ex UUID take the second branch. Any other record merges nothing but still
            // prunes expired entries below.
            boolean matches = BleConstants.PRIMARY_SCAN_FILTER.matches(result);
            boolean pruned = true;
            boolean added;
            if (matches) {
                Map<ParcelUuid, byte[]> serviceData = result.getScanRecord().getServiceData();
                byte[] readyForData = serviceData.get(BleConstants.READY_FOR_DATA_UUID);
                ReadyForDevice device;
                // Requires at least 18 bytes. For a full frame that is 1 header byte, 1 type byte,
                // 2 capability bytes and at least 14 id bytes.
                if (readyForData != null && readyForData.length >= 18) {
                    ByteBuffer buffer = ByteBuffer.wrap(readyForData);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The low nibble is the frame type and the high nibble is the version. For
                    // example, 0x12 gives frame type 2 and version 1, while 0x21 gives version 2
                    // and is rejected.
                    byte header = buffer.get();
                    short frameType = (short) (header & 0xf);
                    short version = (short) ((header & 0xf0) >> 4);
                    if (version != 1) {
                        LogHelper.logWarn("MotoBleDeviceUtils", "parserR4 this version only support V1, BLE ver:" + (int) version);
                        device = null;
                    } else {
                        device = new ReadyForDevice();
                        device.setVersion(version);
                        // Frame types other than 0 and 2 carry no os/type byte.
                        boolean compactFrame = frameType != 0 && frameType != 2;
                        short deviceOs;
                        short deviceType;
                        if (compactFrame) {
                            deviceType = 4;
                            deviceOs = 4;
                        } else {
                            // The low nibble is the OS and the high nibble is the type. For
                            // example, 0x31 gives OS 1 and type 3.
                            byte typeByte = buffer.get();
                            deviceOs = (short) (typeByte & 0xf);
                            deviceType = (short) ((typeByte & 0xf0) >> 4);
                        }
                        // Type 4 produces a null device, which is passed on to mergeDevices below.
                        if (deviceType != 4) {
                            device.setDeviceOs(deviceOs);
                            device.setDeviceType(deviceType);
                            // Reads little-endian 16-bit capabilities. Every byte after them is
                            // the device id, which is Base64-encoded without line breaks.
                            device.setCapabilities(buffer.getShort());
                            if (compactFrame) {
                                ((Buffer) buffer).position(buffer.position() - 1);
                            }
                            byte[] deviceIdBytes = new byte[buffer.remaining()];
                            buffer.get(deviceIdBytes);
                            device.setDeviceIdBytes(deviceIdBytes);
                            device.setDeviceId(Base64.encodeToString(deviceIdBytes, Base64.NO_WRAP));
                            // Defaults to the advertised local name. When name service data
                            // exists, the decoded name replaces it even without a trailing tab,
                            // because the assignment sits inside the condition.
                            String deviceName = result.getScanRecord().getDeviceName();
                            ParcelUuid nameUuid = BleConstants.DEVICE_NAME_DATA_UUID;
                            boolean isFullName;
                            // A trailing tab marks a name that is not complete.
                            if (serviceData.get(nameUuid) != null
                                    && (deviceName = new String(DeviceNameUtils.decodeName(serviceData.get(nameUuid)),
                                    StandardCharsets.UTF_8)).endsWith("\t")) {
                                deviceName = deviceName.substring(0, deviceName.length() - 1);
                                isFullName = false;
                            } else {
                                isFullName = true;
                            }
                            device.setDeviceName(deviceName);
                            device.setIsFullName(isFullName);
                            device.setBluetoothAddress(result.getDevice().getAddress());
                            device.setIsFileExAlliance(false);
                            device.setBrand(14);
                        } else {
                            device = null;
                        }
                    }
                } else {
                    LogHelper.logInfo("MotoBleDeviceUtils", "serviceData error:"
                            + (readyForData == null ? "null" : String.valueOf(readyForData.length)));
                    device = null;
                }
                LogHelper.logInfo("CachedBleDeviceManager", "parserReadyForDevice device:" + device);
                // The parsed device, which may be null, goes to mergeDevices with the ready-for
                // lists and the Bluetooth device. Its result becomes added, which decides the
                // notification together with pruning.
                added = deviceCache.mergeDevices(device, deviceCache.cachedDevices, deviceCache.readyDevices, result.getDevice());
            } else if (scanRecord.getServiceUuids().contains(BleConstants.FILE_EX_SERVICE_UUID)) {
                ScanRecord fileExRecord = result.getScanRecord();
                Map<ParcelUuid, byte[]> serviceData = fileExRecord.getServiceData();
                ReadyForDevice device;
                // Requires exactly two service-data entries. Each entry is handled by its length:
                // a value of at most 6 bytes gives the brand and the id prefix, and a longer value
                // gives OS, type, id suffix, name and version. Any other count logs the raw record
                // and yields no device.
                if (serviceData != null && serviceData.size() == 2) {
                    device = new ReadyForDevice();
                    byte[] idPrefix = new byte[0];
                    byte[] idSuffix = new byte[0];
                    for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
                        // Gives the UUID as 32 hex characters. Characters 4 to 8 are the UUID's
                        // third and fourth bytes, read as two hex pairs.
                        String uuid = entry.getKey().toString().replace("-", "");
                        byte[] value = entry.getValue();
                        if (value.length <= 6) {
                            // Short entry: brand code in the uuid, id prefix in the value.
                            Integer.parseUnsignedInt(uuid.substring(4, 6), 16);
                            // Traced example: the pair 0b is 11, which gives brand 2, and 0c is
                            // 12, which gives brand 1. A code outside every range gives brand 0.
                            int brandCode = Integer.parseUnsignedInt(uuid.substring(6, 8), 16);
                            int brand;
                            if (brandCode >= 10 && brandCode <= 19) {
                                brand = brandCode == 11 ? 2 : 1;
                            } else if (brandCode >= 20 && brandCode <= 29) {
                                brand = brandCode == 21 ? 4 : 3;
                            } else if (brandCode >= 30 && brandCode <= 39) {
                                brand = brandCode == 32 ? 6 : 5;
                            } else if (brandCode >= 41 && brandCode <= 45) {
                                brand = 7;
                            } else if (brandCode >= 50 && brandCode <= 59) {
                                brand = 8;
                            } else if (brandCode >= 60 && brandCode <= 69) {
                                brand = 9;
                            } else if (brandCode >= 70 && brandCode <= 75) {
                                brand = 10;
                            } else if (brandCode >= 80 && brandCode <= 89) {
                                brand = 11;
                            } else if (brandCode >= 90 && brandCode <= 95) {
                                brand = 12;
                            } else if (brandCode >= 100 && brandCode <= 109) {
                                brand = 13;
                            } else if (brandCode >= 110 && brandCode <= 119) {
                                brand = 14;
                            } else if (brandCode >= 160 && brandCode <= 169) {
                                brand = brandCode == 160 ? 16 : 15;
                            } else if (brandCode >= 170 && brandCode <= 179) {
                                brand = 17;
                            } else {
                                brand = 0;
                            }
                            device.setBrand(brand);
                            idPrefix = value;
                            continue;
                        }
                        // For the longer entry the same two pairs give OS and type. For example,
                        // 01 and 02 give OS 1 and type 2.
                        short deviceOs = (short) Integer.parseUnsignedInt(uuid.substring(4, 6), 16);
                        short deviceType = (short) Integer.parseUnsignedInt(uuid.substring(6, 8), 16);
                        device.setDeviceOs(deviceOs);
                        device.setDeviceType(deviceType);
                        ByteBuffer buffer = ByteBuffer.wrap(value);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        // A suffix is taken only when more than 10 bytes remain, so a value of
                        // exactly 10 bytes gives no suffix and no name. A 27-byte value splits
                        // into 10 suffix bytes, 16 name bytes and 1 version byte.
                        if (buffer.remaining() > 10) {
                            idSuffix = new byte[10];
                            buffer.get(idSuffix);
                        }
                        if (buffer.remaining() >= 16) {
                            byte[] nameBytes = new byte[16];
                            buffer.get(nameBytes);
                            String deviceName = new String(DeviceNameUtils.decodeName(nameBytes), StandardCharsets.UTF_8);
                            boolean isFullName;
                            if (deviceName.endsWith("\t")) {
                                deviceName = deviceName.substring(0, deviceName.length() - 1);
                                isFullName = false;
                            } else {
                                isFullName = true;
                            }
                            device.setDeviceName(deviceName);
                            device.setIsFullName(isFullName);
                            if (buffer.remaining() >= 1) {
                                device.setVersion(buffer.get());
                            }
                        }
                    }
                    // The id is the prefix followed by the suffix, for example 6 + 10 = 16 bytes.
                    // A part that was not found adds nothing.
                    byte[] deviceIdBytes = new byte[idPrefix.length + idSuffix.length];
                    System.arraycopy(idPrefix, 0, deviceIdBytes, 0, idPrefix.length);
                    System.arraycopy(idSuffix, 0, deviceIdBytes, idPrefix.length, idSuffix.length);
                    device.setDeviceId(Base64.encodeToString(deviceIdBytes, Base64.NO_WRAP));
                    device.setDeviceIdBytes(deviceIdBytes);
                    pruned = true;
                    device.setIsFileExAlliance(true);
                    device.setBluetoothAddress(result.getDevice().getAddress());
                    // Fixed capabilities and OS override the parsed ones. Any brand other than 14
                    // also becomes type 1, while brand 14 keeps type 1 or 2 and maps other types
                    // to 1.
                    device.setCapabilities(48);
                    if (device.getBrand() != 14) {
                        device.setDeviceType((short) 1);
                        device.setDeviceOs((short) 1);
                    } else {
                        device.setDeviceOs((short) 1);
                        if (device.getDeviceType() != 1 && device.getDeviceType() != 2) {
                            device.setDeviceType((short) 1);
                        }
                    }
                } else {
                    LogHelper.logError("MotoBleDeviceUtils",
                            "parserFileExDevice error:" + BleUtils.toHex(fileExRecord.getBytes(), ""));
                    device = null;
                }
                // File-ex devices go to their own cache lists, and no Bluetooth device is passed.
                added = deviceCache.mergeDevices(device, deviceCache.cachedFileExDevices, deviceCache.readyFileExDevices, null);
            } else {
                LogHelper.logError("CachedBleDeviceManager", "not match error:" + scanRecord.getServiceUuids());
                added = false;
            }
            // Under the cache lock the && chain stops at the first list whose removeExpired
            // returns true. pruned is cleared only when all three lists return false, and
            // updateAllDevices runs only while pruned is still true.
            synchronized (deviceCache) {
                if (!deviceCache.removeExpired(deviceCache.cachedDevices)
                        && !deviceCache.removeExpired(deviceCache.cachedFileExDevices)
                        && !deviceCache.removeExpired(deviceCache.cachedUwbDevices)) {
                    pruned = false;
                }
                if (pruned) {
                    deviceCache.updateAllDevices();
                }
                // Non-short-circuit OR of two values that are already computed. Clients are
                // notified when either pruning or merging reported a change.
                changed = pruned | added;
            }
        } else {
            LogHelper.logError("CachedBleDeviceManager", "error data uuid is null");
            changed = false;
        }
        if (changed) {
            // Each client receives the whole cached list for its scan type, not only this device.
            discovery.notifyAllClients(0);
        }
    }

    /**
     * Only logs when location mode turns off during a scan. The scan itself is left running.
     */
    public class LocationReceiver extends BroadcastReceiver {

        public AtomicBoolean registered = new AtomicBoolean(false);

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                if (!locationManager.isLocationEnabled()) {
                    if (scanning.get()) {
                        LogHelper.logWarn(TAG, "location is off");
                    }
                }
            }

        }
    }

    /**
     * Tied to one client binder. When that process dies its record is removed, and if it was the
     * last one, the scan is cleaned up.
     */
    public class BinderDeathRecipient implements IBinder.DeathRecipient {

        public final IBinder binder;

        public BinderDeathRecipient(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public void binderDied() {
            LogHelper.logInfo(TAG, "binderDied: " + binder);
            removeClientRecord(binder);
        }
    }
}
