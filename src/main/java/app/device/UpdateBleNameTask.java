/*
 * Copies a paired device's stored name onto the first scanned BLE device that still has a default
 * name and matches it. The manager is notified only when a name was actually copied.
 */
package app.device;

import android.text.TextUtils;

import app.db.PairedDevice;
import app.util.AppLog;

import com.motorola.zenvetra.beans.DeviceBean;

import java.util.List;

public final class UpdateBleNameTask implements Runnable {
    public final DiscoveryManager manager;
    public final PairedDevice pairedDevice;

    public UpdateBleNameTask(DiscoveryManager manager, PairedDevice pairedDevice) {
        this.manager = manager;
        this.pairedDevice = pairedDevice;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List<DeviceBean> devices = manager.bleDevices;
        if (devices != null && pairedDevice != null) {
            boolean needUpdate = false;
            for (DeviceBean bean : devices) {
                // Only the first bean that has a default name and matches is used; the loop stops
                // there even when the paired name is empty and nothing changes.
                if (!manager.isDefaultName(bean) || !manager.isSameDevice(bean, pairedDevice)) {
                    continue;
                }
                if (!TextUtils.isEmpty(pairedDevice.deviceName)) {
                    bean.setDeviceName(pairedDevice.deviceName);
                    needUpdate = true;
                }
                break;
            }
            AppLog.debug("R4ADiscoveryManager", "updateBleDeviceName needUpdate:" + needUpdate);
            if (needUpdate) {
                manager.notifyDevicesChanged();
            }
        }
    }
}
