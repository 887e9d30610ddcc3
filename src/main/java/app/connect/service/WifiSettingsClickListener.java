/*
 * Handles the positive button of the Wi-Fi settings dialog by opening the system Wi-Fi settings,
 * but only while a Wi-Fi suggestion connect is still pending.
 */
package app.connect.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class WifiSettingsClickListener implements DialogInterface.OnClickListener{

  public final HotspotServiceHelper hotspot;

  public WifiSettingsClickListener(HotspotServiceHelper hotspot) {
    this.hotspot = hotspot;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Open Wifi settings
    // if not in wifi connecting, do nothing
    if (hotspot.connectState != HotspotServiceHelper.ConnectState.CONNECTING_WIFI_SUGGESTION) {
      return;
    }

    Intent newIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    // The helper's context need not be an activity, and starting an activity from a non-activity
    // context requires a new task.
    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    hotspot.mContext.startActivity(newIntent);
  }
}
