/*
 * Adds one mDNS-discovered device to the manager's list, replacing any entry with the same host
 * IP, then notifies the manager.
 */
package app.device;

import app.util.AppLog;

import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.readyforassist.mdns.NsdReadyForDevice;

public final class ServiceFoundTask implements Runnable {
    public final DiscoveryManager manager;
    public final NsdReadyForDevice device;

    public ServiceFoundTask(DiscoveryManager manager, NsdReadyForDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppLog.debug("R4ADiscoveryManager", "onServiceFound thread start");
        DeviceBean bean = new DeviceBean(device, "2");
        if (manager.dnsDevices.size() > 0) {
            // Replace an existing entry with the same host IP.
            for (DeviceBean existing : manager.dnsDevices) {
                if (existing != null && existing.getHostIp().equals(bean.getHostIp())) {
                    AppLog.debug("R4ADiscoveryManager", "onServiceFound update:" + existing);
                    // Breaking right after remove stops the for-each before its iterator sees the
                    // changed list, which could otherwise throw ConcurrentModificationException.
                    manager.dnsDevices.remove(existing);
                    break;
                }
            }
        }
        // Added whether or not an older entry was found, so a host IP seen again replaces its
        // entry instead of duplicating it.
        manager.dnsDevices.add(bean);
        manager.notifyDevicesChanged();
    }
}
