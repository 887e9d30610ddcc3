package app.device.connect.ui;

import android.view.View;

import app.connect.service.HotspotServiceHelper;
import app.connect.service.RdpServiceHelper;

public final class ConnectedActionListener implements View.OnClickListener {

  public final ServiceConnectedFragment fragment;

  public ConnectedActionListener(ServiceConnectedFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View v) {
    // 1: rdp service, 13: system proxy service
    int serviceType = fragment.serviceType;
    // Type 1 disconnects rdp for the helper's current device, and type 13 calls postDisconnect on the
    // hotspot helper. Any other type ignores the click.
    if (serviceType == 1) {
      RdpServiceHelper serviceHelper = RdpServiceHelper.getInstance(fragment.getActivity());
      serviceHelper.disconnectRdp(serviceHelper.device);
    } else if (serviceType == 13) {
      HotspotServiceHelper serviceHelper = HotspotServiceHelper.getInstance(fragment.getActivity());
      serviceHelper.postDisconnect(serviceHelper.connectedDevice);
    }
  }
}
