package app.device;

import app.util.AppLog;

public final class StopMdnsDiscoveryTask implements Runnable {
    public final DiscoveryManager discoveryManager;

    public StopMdnsDiscoveryTask(DiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DiscoveryManager manager = this.discoveryManager;
        AppLog.debug("R4ADiscoveryManager", "stopMdnsDiscovery thread start");
        // Drops all mDNS results; no change notification is sent here.
        manager.dnsDevices.clear();
    }
}
