/*
 * Refreshes a ServiceConnectedFragment each time the RDP connection state changes. The emitted
 * value is only logged; the device bound to the fragment is read from the RdpServiceHelper
 * singleton.
 */
package app.device.connect.ui;

import com.motorola.zenvetra.beans.DeviceBean;

import app.connect.service.RdpServiceHelper;
import app.util.AppLog;

import androidx.lifecycle.Observer;

public final class RdpFragmentObserver implements Observer<Object> {
    public final ServiceConnectedFragment fragment;

    @Override
    public final void onChanged(Object it) {
        ServiceConnectedFragment fragment = this.fragment;
        // Throws ClassCastException if the emitted value is anything other than an
        // RdpServiceHelper.ConnectState.
        RdpServiceHelper.ConnectState state = (RdpServiceHelper.ConnectState) it;
        DeviceBean device = RdpServiceHelper.getInstance(fragment.getActivity()).device;
        AppLog.debug("ServiceConnectedFragment", "rdp state change:" + state + " bean:" + device);
        fragment.bindDevice(device);
    }

    public RdpFragmentObserver(ServiceConnectedFragment fragment) {
        this.fragment = fragment;
    }
}
