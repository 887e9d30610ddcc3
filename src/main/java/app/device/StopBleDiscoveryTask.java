/*
 * Empties the BLE device list when BLE discovery stops; no change notification is sent.
 */
package app.device;

import app.util.AppLog;

public final class StopBleDiscoveryTask implements Runnable {
    public final DiscoveryManager manager;

    public StopBleDiscoveryTask(DiscoveryManager manager) {
        this.manager = manager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppLog.debug("R4ADiscoveryManager", "stopBleDiscovery thread start");
        manager.bleDevices.clear();
    }
}
