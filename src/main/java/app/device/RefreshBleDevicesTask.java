/*
 * Rebuilds the manager's BLE device list from one scan result and notifies the manager once at the
 * end. Each device gets an ID string built by BleBroadcastHelper.encodeBase64 from its raw ID
 * bytes. Its name falls back from the scanned name, to a matching paired device's name, to an OS
 * label.
 */
package app.device;

import android.text.TextUtils;

import app.ble.broadcast.BleBroadcastHelper;
import app.ble.common.BleConstants;
import app.db.PairedDevice;
import app.util.AppLog;

import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.R;
import com.motorola.zenvetra.beans.DeviceBean;

import java.util.List;

public final class RefreshBleDevicesTask implements Runnable {
    public final DiscoveryManager manager;
    public final List devices;

    public RefreshBleDevicesTask(DiscoveryManager manager, List devices) {
        this.manager = manager;
        this.devices = devices;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Cleared first, so devices missing from this scan drop out of the list.
        manager.bleDevices.clear();
        for (ReadyForDevice device : (List<ReadyForDevice>) devices) {
            // Devices of type 4 are left out of the list.
            if (device.getDeviceType() == 4) {
                continue;
            }
            device.setDeviceId(BleBroadcastHelper.encodeBase64(device.getDeviceIdBytes()));
            // Tagged "1", while mDNS results in ServiceFoundTask use "2".
            DeviceBean bean = new DeviceBean(device, "1");
            if (TextUtils.isEmpty(bean.getDeviceName())) {
                // Take the name from a matching paired device first.
                for (PairedDevice pairedDevice : manager.knownDevices) {
                    if (manager.isSameDevice(bean, pairedDevice)) {
                        AppLog.debug("R4ADiscoveryManager", "update to DB");
                        bean.setDeviceName(pairedDevice.deviceName);
                        break;
                    }
                }
                // Fall back to the OS name plus the Bluetooth address.
                if (TextUtils.isEmpty(bean.getDeviceName())) {
                    // Example: OS label L with address A gives the name L_A, and with no address
                    // the label alone is used. An OS missing from OS_NAMES maps to the default
                    // device name string.
                    String osName = BleConstants.OS_NAMES.get(bean.getDeviceOs(), manager.context.getString(R.string.default_device_name));
                    StringBuilder builder = new StringBuilder(osName);
                    if (!TextUtils.isEmpty(bean.getBluetoothAddress())) {
                        builder.append("_");
                        builder.append(bean.getBluetoothAddress());
                    }
                    bean.setDeviceName(builder.toString());
                }
            }
            manager.bleDevices.add(bean);
        }
        manager.notifyDevicesChanged();
    }
}
