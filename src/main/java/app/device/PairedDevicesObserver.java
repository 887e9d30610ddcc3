/*
 * Receives paired-device list changes as a lifecycle Observer and hands each list to the manager's
 * executor, where UpdatePairedDevicesTask replaces knownDevices.
 */
package app.device;

import androidx.lifecycle.Observer;

import app.util.AppLog;

import java.util.List;

public final class PairedDevicesObserver implements Observer {
    public final DiscoveryManager manager;

    public PairedDevicesObserver(DiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onChanged(Object obj) {
        List list = (List) obj;
        AppLog.debug("R4ADiscoveryManager", "pairedDevices change:" + list);
        manager.executor.submit(new UpdatePairedDevicesTask(manager, list));
    }
}
