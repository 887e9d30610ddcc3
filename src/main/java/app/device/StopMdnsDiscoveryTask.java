/*
 * Empties the mDNS device list when mDNS discovery stops; no change notification is sent.
 */
package app.device;

import app.util.AppLog;

public final class StopMdnsDiscoveryTask implements Runnable {
    public final DiscoveryManager manager;

    public StopMdnsDiscoveryTask(DiscoveryManager manager) {
        this.manager = manager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppLog.debug("R4ADiscoveryManager", "stopMdnsDiscovery thread start");
        manager.dnsDevices.clear();
    }
}
