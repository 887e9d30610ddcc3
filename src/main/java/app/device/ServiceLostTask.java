/*
 * Removes the first mDNS entry whose host IP matches the lost device, then notifies the manager
 * even when no entry matched.
 */
package app.device;

import app.util.AppLog;

import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.readyforassist.mdns.NsdReadyForDevice;

public final class ServiceLostTask implements Runnable {
    public final DiscoveryManager manager;
    public final NsdReadyForDevice device;

    public ServiceLostTask(DiscoveryManager manager, NsdReadyForDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppLog.debug("R4ADiscoveryManager", "onServiceLost thread start");
        for (DeviceBean bean : manager.dnsDevices) {
            // A null lost device matches nothing; the break after remove keeps the for-each from
            // resuming over the changed list.
            if (bean != null && device != null && device.hostIp.equals(bean.getHostIp())) {
                manager.dnsDevices.remove(bean);
                break;
            }
        }
        manager.notifyDevicesChanged();
    }
}
