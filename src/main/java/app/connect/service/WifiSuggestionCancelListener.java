/*
 * Handles the negative button of the Wi-Fi settings dialog by returning the hotspot connection to
 * IDLE, but only while a Wi-Fi suggestion connect is still in progress.
 */
package app.connect.service;

import android.content.DialogInterface;

public class WifiSuggestionCancelListener implements DialogInterface.OnClickListener {


  public final HotspotServiceHelper hotspot;

  public WifiSuggestionCancelListener(HotspotServiceHelper hotspot) {
    this.hotspot = hotspot;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // if not in wifi connecting, do nothing
    if (hotspot.connectState != HotspotServiceHelper.ConnectState.CONNECTING_WIFI_SUGGESTION) {
      // This is reached once the state has left CONNECTING_WIFI_SUGGESTION, for example after the
      // code 2 timeout in HotspotTimeoutHandler has already set IDLE; the click then changes
      // nothing.
      return;
    }

    // cancel connection
    hotspot.setConnectState(HotspotServiceHelper.ConnectState.IDLE);
  }
}
