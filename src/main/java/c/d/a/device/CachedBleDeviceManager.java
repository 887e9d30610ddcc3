/*
 * Tracks devices found by scanning: each kind (ReadyFor, fileEx, UWB) has a cache of CachedDevice
 * records and a ready list of the device objects built from it. mergeDevices refreshes a cache
 * entry through addOrRefreshDevice, rebuilds the ready list from that cache and reports whether it
 * changed. removeExpired drops cache entries not seen for 45 seconds without touching the ready
 * lists, and updateAllDevices resyncs a ready list when its size no longer matches its cache.
 * mergeDevices and clearAll are synchronized on this manager; the other methods are not.
 */
package c.d.a.device;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;
import android.text.TextUtils;

import app.ble.common.BleUtils;
import app.ble.common.LogHelper;

import common.text.TextBuilders;

import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.bleservice.device.discovery.UwbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class CachedBleDeviceManager {
    private static final String TAG = "CachedBleDeviceManager";
    /**
     * Refreshed entries are removed and appended, so each cache is ordered from least to most
     * recently refreshed.
     */
    public ArrayList<CachedDevice<Parcelable>> cachedDevices;
    public ArrayList<CachedDevice<Parcelable>> cachedFileExDevices;
    public ArrayList<CachedDevice<Parcelable>> cachedUwbDevices;
    public ArrayList<ReadyForDevice> readyDevices;
    public ArrayList<ReadyForDevice> readyFileExDevices;
    public ArrayList<UwbDevice> readyUwbDevices;

    public CachedBleDeviceManager() {
        cachedDevices = new ArrayList<>();
        cachedUwbDevices = new ArrayList<>();
        cachedFileExDevices = new ArrayList<>();
        readyDevices = new ArrayList<>();
        readyFileExDevices = new ArrayList<>();
        readyUwbDevices = new ArrayList<>();
    }

    /**
     * 合并设备，返回设备列表是否有变化
     *
     * @param cachedDevices 缓存设备
     * @param readyDevices  当前设备列表
     * @param device        扫描到的广播设备
     */
    public final synchronized boolean mergeDevices(ReadyForDevice device, ArrayList<CachedDevice<Parcelable>> cachedDevices,
            ArrayList<ReadyForDevice> readyDevices, BluetoothDevice bluetoothDevice) {
        boolean hasChange = false;
        // A null device returns false and leaves both lists untouched.
        if (device == null) {
            return false;
        }
        // 将广播设备的时间更新到设备实体类中
        long timestamp = addOrRefreshDevice(device, device.getDeviceIdBytes(), device.getBluetoothAddress(),
                cachedDevices, bluetoothDevice, device.getDeviceType(),
                device.getVersion(), device.getDeviceName());
        // The device's timestamp becomes its first-seen time, which getReadyForDevices sorts on.
        device.setTimestamp(timestamp);
        // 最新状态的设备列表
        ArrayList<ReadyForDevice> newReadyDevices = new ArrayList<>();
        for (CachedDevice<Parcelable> cachedDevice : cachedDevices) {
            // The cast assumes every entry in this cache holds a ReadyForDevice.
            ReadyForDevice newcardDevice = (ReadyForDevice) cachedDevice.device;
            // 设备没有名称时使用缓存的名称
            if (TextUtils.isEmpty(newcardDevice.getDeviceName()) && !TextUtils.isEmpty(
                    cachedDevice.deviceName)) {
                // The name is copied from the cache record only when the device object has none.
                newcardDevice.setDeviceName(cachedDevice.deviceName);

            }
            // 添加到最新状态的设备列表中
            newReadyDevices.add(newcardDevice);
            // 旧列表中没有该设备，则有变化
            if (!readyDevices.contains(newcardDevice)) {
                hasChange = true;
            }
        }
        // 数量不同也算变化
        if (newReadyDevices.size() != readyDevices.size()) {
            hasChange = true;
        }
        // 更新设备列表
        readyDevices.clear();
        readyDevices.addAll(newReadyDevices);
        return hasChange;
    }

    // 清除所有缓存和设备列表
    public synchronized void clearAll() {
        readyDevices.clear();
        readyFileExDevices.clear();
        readyUwbDevices.clear();
        cachedDevices.clear();
        cachedUwbDevices.clear();
        cachedFileExDevices.clear();
    }

    /**
     * Builds a fresh record for this sighting, removes the first cached entry that matches it,
     * appends the new record and returns its first-seen time.
     */
    public final long addOrRefreshDevice(Parcelable device, byte[] deviceIdBytes, String address,
            ArrayList<CachedDevice<Parcelable>> cachedDevices, BluetoothDevice bluetoothDevice,
            int devicetype, int version, String devicename) {
        long now = System.currentTimeMillis();
        // 首次发现时间，默认为当前时间
        long t = now;
        CachedDevice<Parcelable> newDevice = new CachedDevice<Parcelable>();
        newDevice.device = device;
        newDevice.seenTime = now;
        newDevice.deviceId = deviceIdBytes;
        newDevice.address = address;
        newDevice.deviceType = devicetype;
        newDevice.version = version;
        newDevice.deviceName = devicename;
        Iterator<CachedDevice<Parcelable>> i = cachedDevices.iterator();
        // Only a bonded device can make a type or version change block an address match.
        boolean hasPaired = bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED;
        if (hasPaired) {
            LogHelper.logInfo(TAG, "the device has paired with:" + address + " type:" + devicetype + " ver:" + version);
        }
        while (i.hasNext()) {
            CachedDevice<Parcelable> existingDevice = i.next();
            // Example: a bonded device at a cached address reports version 2 where the cache has 1
            // and the ids differ; nothing matches, so the old entry stays beside the new one until
            // it expires.
            final boolean typeChanged =
                    hasPaired && (existingDevice.deviceType != devicetype || existingDevice.version != version);
            if ((newDevice.address.equals(existingDevice.address) && !typeChanged) ||
                    (newDevice.deviceId != null && existingDevice.deviceId != null && Arrays.equals(
                            newDevice.deviceId, existingDevice.deviceId))) {
                // The first-seen time carries over only on a device-id match; an address-only
                // match restarts it at now.
                if (newDevice.deviceId != null && existingDevice.deviceId != null && Arrays.equals(newDevice.deviceId,
                        existingDevice.deviceId)) {
                    t = existingDevice.firstSeenTime;
                }
                // An empty new name inherits the cached one, so a name, once known, survives
                // sightings without it.
                if (TextUtils.isEmpty(newDevice.deviceName)) {
                    newDevice.deviceName = existingDevice.deviceName;
                }
                i.remove();
                // Only the first match is replaced; any further duplicates remain in the cache.
                break;
            }
        }
        newDevice.firstSeenTime = t;
        cachedDevices.add(newDevice);
        return t;
    }

    /**
     * An entry expires when 45000 ms or more have passed since its last sighting. Example:
     * seenTime 10000 and now 55000 give 45000, so it is removed. Returns whether anything was
     * removed.
     */
    public final boolean removeExpired(ArrayList<CachedDevice<Parcelable>> cachedDevices) {
        boolean removed = false;
        Iterator<CachedDevice<Parcelable>> i = cachedDevices.iterator();
        long now = System.currentTimeMillis();
        while (i.hasNext()) {
            CachedDevice<Parcelable> existingDevice = i.next();
            if (now - existingDevice.seenTime >= 45000L) {
                LogHelper.logWarn(TAG, TextBuilders.newBuilder("remove expire device:")
                        .append(BleUtils.toHex(existingDevice.deviceId, "")).append(" mac:")
                        .append(existingDevice.address).toString());
                i.remove();
                removed = true;
            }
        }
        return removed;
    }

    // 按时间戳排序返回所有 ReadyFor 设备
    public ArrayList<ReadyForDevice> getReadyForDevices() {
        ArrayList<ReadyForDevice> allDevices = new ArrayList<>();
        allDevices.addAll(readyDevices);
        allDevices.addAll(readyFileExDevices);
        // Sorted ascending by timestamp, so the earliest first-seen device comes first; ties keep
        // their list order.
        allDevices.sort(Comparator.comparing(ReadyForDevice::getTimestamp));
        LogHelper.logInfo(TAG, " getReadyForDevices :" + allDevices);
        return allDevices;
    }

    public final void updateAllDevices() {
        // Only sizes are compared, so a ready list with the same count but different members is
        // not rebuilt.
        if (readyDevices.size() != cachedDevices.size()) {
            LogHelper.logWarn(TAG, "updateAllDevices R4 change from expired");
            readyDevices.clear();
            for (CachedDevice<Parcelable> cachedDevice : cachedDevices) {
                ReadyForDevice newcardDevice = (ReadyForDevice) cachedDevice.device;
                readyDevices.add(newcardDevice);
            }
        }
        if (readyFileExDevices.size() != cachedFileExDevices.size()) {
            LogHelper.logWarn(TAG, "updateAllDevices fileEx change from expired");
            readyFileExDevices.clear();
            for (CachedDevice<Parcelable> cachedFileExDevice : cachedFileExDevices) {
                ReadyForDevice newcardDevice = (ReadyForDevice) cachedFileExDevice.device;
                readyFileExDevices.add(newcardDevice);
            }
        }
        if (readyUwbDevices.size() != cachedUwbDevices.size()) {
            LogHelper.logWarn(TAG, "updateAllDevices uwb change from expired");
            readyUwbDevices.clear();
            for (CachedDevice<Parcelable> cachedDevice : cachedUwbDevices) {
                UwbDevice newcardDevice = (UwbDevice) cachedDevice.device;
                readyUwbDevices.add(newcardDevice);
            }
        }
    }

    /**
     * seenTime is refreshed on each sighting and drives expiry; firstSeenTime is kept across
     * sightings with the same device id.
     */
    public static class CachedDevice<T extends Parcelable> {
        public T device;
        public long seenTime;
        public long firstSeenTime;
        public byte[] deviceId;
        public String address;
        public String deviceName;
        public int deviceType;
        public int version;
    }
}
