package app.device;

import app.util.AppLog;

import java.util.List;

public final class UpdatePairedDevicesTask implements Runnable {
    public final DiscoveryManager discoveryManager;
    public final List devices;

    public UpdatePairedDevicesTask(DiscoveryManager discoveryManager, List devices) {
        this.discoveryManager = discoveryManager;
        this.devices = devices;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DiscoveryManager manager = this.discoveryManager;
        List devices = this.devices;
        // Replaces the contents in place, so the manager keeps the same list instance; an empty
        // input leaves it empty.
        manager.knownDevices.clear();
        manager.knownDevices.addAll(devices);
        AppLog.debug("R4ADiscoveryManager", "update pairedDevices to :" + manager.knownDevices);
    }
}
