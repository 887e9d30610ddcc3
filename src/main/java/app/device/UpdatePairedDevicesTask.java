/*
 * Replaces the manager's known paired devices with the observed list; RefreshBleDevicesTask reads
 * that list to name unnamed scanned devices.
 */
package app.device;

import app.util.AppLog;

import java.util.List;

public final class UpdatePairedDevicesTask implements Runnable {
    public final DiscoveryManager manager;
    public final List devices;

    public UpdatePairedDevicesTask(DiscoveryManager manager, List devices) {
        this.manager = manager;
        this.devices = devices;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Clearing and refilling keeps the same list object that other tasks read.
        manager.knownDevices.clear();
        manager.knownDevices.addAll(devices);
        AppLog.debug("R4ADiscoveryManager", "update pairedDevices to :" + manager.knownDevices);
    }
}
