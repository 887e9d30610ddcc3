package app.device.connect.ui;

import com.motorola.zenvetra.beans.DeviceBean;

import app.connect.service.RdpServiceHelper;
import app.util.AppLog;

import support.lifecycle.StateObserver;

public final class RdpFragmentObserver implements StateObserver {
    public final ServiceConnectedFragment fragment;

    @Override
    public final void onChanged(Object it) {
        ServiceConnectedFragment fragment = this.fragment;
        // The emitted value must be an RdpServiceHelper.ConnectState, but it is only logged; the
        // device shown is read from the helper.
        RdpServiceHelper.ConnectState state = (RdpServiceHelper.ConnectState) it;
        DeviceBean device = RdpServiceHelper.getInstance(fragment.getActivity()).connectedDevice;
        AppLog.debug("ServiceConnectedFragment", "rdp state change:" + state + " bean:" + device);
        fragment.updateDevice(device);
    }

    public RdpFragmentObserver(ServiceConnectedFragment fragment) {
        this.fragment = fragment;
    }
}
