package app.device.connect.ui;

import com.motorola.zenvetra.beans.DeviceBean;

import app.core.assist.service.WifiConfigStore;
import app.util.AppLog;

import support.lifecycle.StateObserver;

public final class HotspotFragmentObserver implements StateObserver {
    public final ServiceConnectedFragment fragment;

    @Override
    public final void onChanged(Object it) {
        ServiceConnectedFragment fragment = this.fragment;
        // The emitted value must be a WifiConfigStore.ConnectState, but it is only logged; the
        // device shown is read from the store.
        WifiConfigStore.ConnectState state = (WifiConfigStore.ConnectState) it;
        DeviceBean device = WifiConfigStore.getInstance(fragment.getActivity()).connectedDevice;
        AppLog.debug("ServiceConnectedFragment", "hotspot state change:" + state + " bean:" + device);
        fragment.updateDevice(device);
    }

    public HotspotFragmentObserver(ServiceConnectedFragment fragment) {
        this.fragment = fragment;
    }
}
