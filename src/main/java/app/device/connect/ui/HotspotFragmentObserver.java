package app.device.connect.ui;

import com.motorola.zenvetra.beans.DeviceBean;

import app.connect.service.HotspotServiceHelper;
import app.util.AppLog;

import androidx.lifecycle.Observer;

public final class HotspotFragmentObserver implements Observer<Object> {
    public final ServiceConnectedFragment fragment;

    @Override
    public final void onChanged(Object it) {
        ServiceConnectedFragment fragment = this.fragment;
        // The emitted value must be a HotspotServiceHelper.ConnectState, but it is only logged; the
        // device shown is read from the store.
        HotspotServiceHelper.ConnectState state = (HotspotServiceHelper.ConnectState) it;
        DeviceBean device = HotspotServiceHelper.getInstance(fragment.getActivity()).connectedDevice;
        AppLog.debug("ServiceConnectedFragment", "hotspot state change:" + state + " bean:" + device);
        fragment.bindDevice(device);
    }

    public HotspotFragmentObserver(ServiceConnectedFragment fragment) {
        this.fragment = fragment;
    }
}
