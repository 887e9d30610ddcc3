package app.device;

import app.util.AppLog;

public final class StopBleDiscoveryTask implements Runnable {
    public final DiscoveryManager discoveryManager;

    public StopBleDiscoveryTask(DiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DiscoveryManager manager = this.discoveryManager;
        AppLog.debug("R4ADiscoveryManager", "stopBleDiscovery thread start");
        // Drops all BLE results; no change notification is sent here.
        manager.bleDevices.clear();
    }
}
