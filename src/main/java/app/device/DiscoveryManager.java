/*
 * Merges devices found over two channels, mDNS found/lost callbacks and BLE scan results, into one
 * list sorted by timestamp, then pushes a filtered copy to the send-files screen. Each callback
 * hands its work to a single-thread executor as a task object, so events are processed one at a
 * time in arrival order. notifyDevicesChanged rebuilds deviceList from bleDevices and dnsDevices,
 * pairing entries whose ids match directly or after resolution through knownDevices, and then
 * calls publishDevices. That method and the rebuild hold the same monitor, and filterMode with
 * listener decides whether and what is posted to the UI thread.
 */
package app.device;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.R;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.db.AppDatabase;
import com.motorola.zenvetra.files.SendFilesTransferActivity;
import com.motorola.readyforassist.mdns.NsdReadyForDevice;

import app.ble.broadcast.BleBroadcastHelper;
import app.ble.common.BleConstants;
import app.db.PairedDevice;
import app.filesend.ui.SendFilesDiscoveryCallback;
import app.filesend.ui.UpdateDeviceListRunnable;
import app.mdns.gatt.MdnsManager;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiscoveryManager implements MdnsManager.DeviceCallback, BleServiceManager.ScanListener {
    public static DiscoveryManager instance;
    public List<DeviceBean> deviceList = new ArrayList<>();
    public List<DeviceBean> bleDevices = new ArrayList<>();
    public List<DeviceBean> dnsDevices = new ArrayList<>();
    /**
     * Single-threaded so submitted tasks never run concurrently with each other and keep their
     * submission order.
     */
    public ExecutorService executor;
    /**
     * Paired-device records used to resolve a device id into a client device id when matching
     * channels.
     */
    public List<PairedDevice> knownDevices = new ArrayList<>();
    public Context context;
    public DiscoveryCallback listener;
    /**
     * -1 means publishDevices posts nothing; 0 drops mDNS events without the file-exchange bit and
     * filters the published list; any other value posts an empty list, because only mode 0 fills
     * filteredDevices.
     */
    public int filterMode = -1;

    public DiscoveryManager(Context context) {
        AppLog.debug("R4ADiscoveryManager", "MotoDiscoveryManager constructor");
        this.context = context.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        AppDatabase db = AppDatabase.getInstance(this.context);
        // observeForever has no lifecycle owner, so the observer stays registered for as long as
        // this process-wide manager lives.
        db.getDao().observeAll().observeForever(new PairedDevicesObserver(this));
    }

    /**
     * The whole method is synchronized on the class, so only one manager is built, keeping the
     * application context of the first caller.
     */
    public static synchronized DiscoveryManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DiscoveryManager.class) {
                if (instance == null) {
                    instance = new DiscoveryManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onDeviceLost(NsdReadyForDevice device) {
        AppLog.debug("R4ADiscoveryManager", "onServiceLost device:" + device);
        // In file-exchange mode a lost event for a device without the capability bit is dropped
        // before any task is queued, matching the filter applied to found events.
        if (filterMode == 0) {
            if(!supportsFileExchange(device.getCapabilities())) {
                AppLog.debug("R4ADiscoveryManager", "onServiceLost not support file ex");
                return;
            }
        }

        executor.submit(new ServiceLostTask(this, device));
    }

    @Override
    public void onDeviceFound(NsdReadyForDevice device) {
        AppLog.debug("R4ADiscoveryManager", "onServiceFound device:" + device);
        if (filterMode == 0) {
            if(!supportsFileExchange(device.getCapabilities())) {
                AppLog.debug("R4ADiscoveryManager", "onServiceFound not support file ex");
                return;
            }
        }
        executor.submit(new ServiceFoundTask(this, device));
    }

    @Override
    public void onDevicesScanned(List<ReadyForDevice> devices) {
        // BLE results are not filtered by capability here; the file-exchange filter is applied
        // only when publishing.
        executor.submit(new RefreshBleDevicesTask(this, devices));
    }

    /**
     * Synchronized on this, the same monitor publishDevices takes for its copy, so a reader never
     * sees a half-rebuilt deviceList.
     */
    public final synchronized void notifyDevicesChanged() {
        AppLog.debug("R4ADiscoveryManager", "combineDeviceList start");
        deviceList.clear();

        // set ble channels
        for (DeviceBean bleDevice : bleDevices) {
            // Resets each BLE bean to BLE-only source "1" with no host, port or fingerprint,
            // clearing network details copied from mDNS in an earlier merge before matching again.
            bleDevice.setSource("1");
            bleDevice.setHostIp(null);
            bleDevice.setPort(0);
            bleDevice.setCertFingerPrint(null);
        }


        AppLog.debug("R4ADiscoveryManager", "combineDeviceList mBleDeviceList="+bleDevices.size() +" detail:"+bleDevices);
        AppLog.debug("R4ADiscoveryManager", "combineDeviceList mDnsDeviceList="+dnsDevices.size() +" detail:"+dnsDevices);
        // Snapshot of the mDNS discovery map, used only for logging.
        ArrayList<Object> foundDnsDevice = new ArrayList<>(
                MdnsManager.getInstance(context).discoveryManager.devicesByName.values());
        AppLog.debug("R4ADiscoveryManager", "combineDeviceList mFoundDnsDevice=" + new ArrayList<>(foundDnsDevice));

        // Exactly one of the three branches runs when at least one list is non-empty; if both are
        // empty deviceList stays empty.
        if (dnsDevices != null && dnsDevices.size() > 0 && bleDevices != null && bleDevices.size() == 0) {
            AppLog.debug("R4ADiscoveryManager", "combineDeviceList from mDnsDeviceList");
            deviceList.addAll(dnsDevices);
        }

        if (bleDevices != null && bleDevices.size() > 0 && dnsDevices != null && dnsDevices.size() == 0) {
            AppLog.debug("R4ADiscoveryManager", "combineDeviceList from mBleDeviceList");
            deviceList.addAll(bleDevices);
        }

        if (dnsDevices != null && dnsDevices.size() > 0 && bleDevices != null && bleDevices.size() > 0) {
            AppLog.debug("R4ADiscoveryManager", "combineDeviceList from mDnsDeviceList and mBleDeviceList");

            // Every BLE bean is compared with every mDNS bean, so this step costs the product of
            // the two list sizes.
            boolean isCommonDevice = false;
            Map<String, DeviceBean> commonRefreshedDevices = new HashMap<>();
            List<String> dnsDevicesHandledId = new ArrayList<>();
            for (DeviceBean bleDeviceBean : bleDevices) {
                for (DeviceBean dnsDeviceBean : dnsDevices) {
                    String bleDeviceId = bleDeviceBean.getDeviceId();
                    String dnsDeviceId = dnsDeviceBean.getDeviceId();
                    // A null id on either side never matches.
                    if(bleDeviceId == null || dnsDeviceId == null){
                        isCommonDevice = false;
                    }else if (bleDeviceId.equals(dnsDeviceId)) {
                        isCommonDevice = true;
                    } else {
                        // resolve both ids to the real client device id
                        String realBleDeviceId = BleBroadcastHelper.getClientDeviceId(bleDeviceId, knownDevices);
                        String realDnsDeviceId = BleBroadcastHelper.getClientDeviceId(dnsDeviceId, knownDevices);
                        // An empty resolution on either side counts as no match.
                        if (!TextUtils.isEmpty(realBleDeviceId) && !TextUtils.isEmpty(realDnsDeviceId)
                                && realBleDeviceId.equals(realDnsDeviceId)) {
                            isCommonDevice = true;
                            AppLog.warn("R4ADiscoveryManager", "the real device id is same");
                        } else {
                            isCommonDevice = false;
                        }
                    }

                    if (isCommonDevice) {
                        // The matched BLE bean absorbs the mDNS network details and is marked
                        // "2,1" for both channels; the mDNS bean itself is not published.
                        bleDeviceBean.setCertFingerPrint(dnsDeviceBean.getCertFingerPrint());
                        bleDeviceBean.setHostIp(dnsDeviceBean.getHostIp());
                        bleDeviceBean.setPort(dnsDeviceBean.getPort());
                        bleDeviceBean.setSource("2,1");

                        // The mDNS name replaces the BLE name only when the BLE name is empty or
                        // default and the mDNS name is not empty.
                        if (isDefaultName(bleDeviceBean) && !TextUtils.isEmpty(dnsDeviceBean.getDeviceName())) {
                            AppLog.info("R4ADiscoveryManager", "set to mdns name");
                            bleDeviceBean.setDeviceName(dnsDeviceBean.getDeviceName());
                        }
                        // remove potential duplicate from previous added mDns
                        if (commonRefreshedDevices.containsKey(dnsDeviceBean.getDeviceId())) {
                            AppLog.warn("R4ADiscoveryManager", "is same remove dup mdns:" + dnsDeviceBean.getDeviceId()
                                    + " name:" + dnsDeviceBean.getDeviceName());
                            // Needed when ids differ but resolve alike: BLE ["p","q"], mDNS ["r"]
                            // where "q" and "r" resolve the same; pair (p,r) adds the mDNS bean
                            // under "r", then pair (q,r) matches, removes "r" and stores the BLE
                            // bean under "q".
                            commonRefreshedDevices.remove(dnsDeviceBean.getDeviceId());
                        }

                        commonRefreshedDevices.put(bleDeviceBean.getDeviceId(), bleDeviceBean);
                        // Recording the handled mDNS id stops later non-matching pairs from
                        // putting that mDNS bean back into the map.
                        dnsDevicesHandledId.add(dnsDeviceBean.getDeviceId());
                        AppLog.warn("R4ADiscoveryManager", "combineDeviceList, there are mdns and ble channel for deviceId=" + bleDeviceBean.getDeviceId()
                        + " name:" + bleDeviceBean.getDeviceName());
                    } else {
                        if (!commonRefreshedDevices.containsKey(dnsDeviceBean.getDeviceId())
                                && !dnsDevicesHandledId.contains(dnsDeviceBean.getDeviceId())) {
                            commonRefreshedDevices.put(dnsDeviceBean.getDeviceId(), dnsDeviceBean);
                        }

                        // A BLE bean already stored, for example after matching earlier in this
                        // inner loop, keeps its merged entry.
                        if (!commonRefreshedDevices.containsKey(bleDeviceBean.getDeviceId())) {
                            commonRefreshedDevices.put(bleDeviceBean.getDeviceId(), bleDeviceBean);
                        }
                    }
                }
            }

            if (commonRefreshedDevices.size() > 0) {
                // HashMap iteration order is arbitrary; the timestamp sort below sets the final
                // order.
                for (String deviceId : commonRefreshedDevices.keySet()) {
                    deviceList.add(commonRefreshedDevices.get(deviceId));
                }
            }
        }

        AppLog.debug("R4ADiscoveryManager", "combineDeviceList mdns/ble size:" + deviceList.size() + " detail:" + deviceList);
        deviceList.sort(Comparator.comparing(DeviceBean::getTimestamp));

        // Called while still holding this monitor; Java locks are reentrant, so the synchronized
        // block inside publishDevices does not block.
        publishDevices();
    }

    /**
     * The default name is the OS-specific entry from OS_NAMES, falling back to
     * default_device_name; a name counts as default when empty or when it starts with that text.
     */
    public final boolean isDefaultName(DeviceBean deviceBean) {
        String deviceName = deviceBean.getDeviceName();
        String defaultDeviceName = BleConstants.OS_NAMES.get(deviceBean.getDeviceOs(),
                context.getString(R.string.default_device_name));
        return ( TextUtils.isEmpty(deviceName) || deviceName.startsWith(defaultDeviceName) );
    }

    /**
     * True if the bean id equals the paired nonceDeviceId, or if the bean id resolved through
     * knownDevices equals the paired deviceId; a null pairedDevice gives false.
     */
    public final boolean isSameDevice(DeviceBean deviceBean, PairedDevice pairedDevice) {
        if(pairedDevice != null) {
            if(!TextUtils.isEmpty(deviceBean.getDeviceId())
                    && !TextUtils.isEmpty(pairedDevice.nonceDeviceId)
                    && deviceBean.getDeviceId().equals(pairedDevice.nonceDeviceId)) {
                return true;
            }
            String ourNonceForThem = BleBroadcastHelper.getClientDeviceId(deviceBean.getDeviceId(), knownDevices);
            if(!TextUtils.isEmpty(ourNonceForThem)
                    && !TextUtils.isEmpty(pairedDevice.deviceId)
                    && ourNonceForThem.equals(pairedDevice.deviceId)) {
                return true;
            }
        }
        return false;
    }

    public final void publishDevices() {
        // Copies under the lock so filtering and posting work on a snapshot that a concurrent
        // rebuild cannot change.
        ArrayList<DeviceBean> devices = new ArrayList<>();
        synchronized (this) {
            devices.addAll(deviceList);
        }
        ArrayList<DeviceBean> filteredDevices = new ArrayList<>();
        if (filterMode != -1 && listener != null) {
            if(filterMode == 0) {
                 for(DeviceBean device : devices) {
                     if(supportsFileExchange(device.getCapabilities())
                         && device.getDeviceType() != 4){
                         filteredDevices.add(device);
                     }
                 }
            }
            // The listener must be a SendFilesDiscoveryCallback, or this cast throws.
            SendFilesTransferActivity activity = ((SendFilesDiscoveryCallback) listener).activity;
            // The list is handed to the activity on its UI thread, since views may only be touched
            // there.
            activity.runOnUiThread(new UpdateDeviceListRunnable(activity, filteredDevices));
        }
    }

    /**
     * Tests bit 0x10: capabilities 0x13 give true, 0x0F give false.
     */
    public final boolean supportsFileExchange(int capabilities) {
        return  ((capabilities & 0x10) != 0);
    }

    /**
     * Empty marker type; publishDevices casts the listener to SendFilesDiscoveryCallback to reach
     * its activity.
     */
    public interface DiscoveryCallback {
    }
}
