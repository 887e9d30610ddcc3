/*
 * Handles timed hotspot-connection messages on the looper it is given, reading and changing the
 * connection state of the shared HotspotServiceHelper. Code 1 starts a Wi-Fi scan. Codes 2 and 3
 * return a stalled Wi-Fi suggestion or invite attempt to IDLE. Code 4 asks the user to connect
 * through the Wi-Fi settings, using a dialog whose buttons are WifiSettingsClickListener and
 * WifiSuggestionCancelListener. Message codes other than 1 to 4 fall through the switch and are
 * ignored.
 */
package app.connect.service;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import app.util.AppLog;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.application.GlobalApp;

public class HotspotTimeoutHandler extends Handler {

  public final HotspotServiceHelper hotspot;

  public HotspotTimeoutHandler(HotspotServiceHelper hotspot, Looper looper) {
    super(looper);
    this.hotspot = hotspot;
  }

  @Override
  public void handleMessage(Message msg) {
    switch(msg.what) {
      case 1:
        // rescan wifi
        AppLog.debug("HotspotServiceHelper", "start scan wifi = " + hotspot.mWifiUtils.wifiManager.startScan());
        break;
      // Each timeout acts only if the state is still the one it guards, so a timeout that arrives
      // after the attempt has moved on leaves the state alone.
      case 2:
        // wifi suggestion connect timeout
        if (hotspot.connectState == HotspotServiceHelper.ConnectState.CONNECTING_WIFI_SUGGESTION) {
          AppLog.debug("HotspotServiceHelper", "wifi suggestion connect timeout");
          hotspot.setConnectState(HotspotServiceHelper.ConnectState.IDLE);
        }
        break;
      case 3:
        // invite connect timeout
        if (hotspot.connectState == HotspotServiceHelper.ConnectState.CONNECTING_TRIGGER) {
          AppLog.debug("HotspotServiceHelper", "invite connect timeout");
          hotspot.setConnectState(HotspotServiceHelper.ConnectState.IDLE);
        }
        break;
      case 4:
        // ask the user to connect through the wifi settings
        if (hotspot.connectState == HotspotServiceHelper.ConnectState.CONNECTING_WIFI_SUGGESTION) {
          // Code 4 shares the CONNECTING_WIFI_SUGGESTION guard with code 2, so once that timeout
          // has set IDLE, no dialog is shown.
          AppLog.debug("HotspotServiceHelper", "wifi goto wifi settings timeout");
          AppLog.debug("HotspotServiceHelper", "showGotoWifiSettingsDialog");
          AlertDialog dialog = hotspot.wifiSettingsDialog;
          // The dialog is kept on the helper, so a repeated code 4 while it is still showing does
          // not stack a second one.
          if (dialog != null && dialog.isShowing()) {
            AppLog.debug("HotspotServiceHelper", "showGotoWifiSettingsDialog, already showing");
          } else {
            // An activity context is preferred; only when there is none is the helper's own
            // context used.
            Context context = GlobalApp.getActivityContext();
            if (context == null) {
              context = hotspot.mContext;
            }
            // The dialog is not cancelable, so the user must press one of its two buttons; the
            // message text ends with the target SSID.
            hotspot.wifiSettingsDialog = new AlertDialog.Builder(context).setTitle(R.string.wifi_settings_dialog_title)
                .setMessage(context.getString(R.string.wifi_settings_dialog_message) + hotspot.ssid).setCancelable(false)
                .setPositiveButton(R.string.wifi_settings_dialog_open, new WifiSettingsClickListener(hotspot))
                .setNegativeButton(android.R.string.cancel, new WifiSuggestionCancelListener(hotspot)).create();
            if (GlobalApp.getActivityContext() == null) {
              // without an activity the dialog needs an overlay window
              AppLog.debug("HotspotServiceHelper", "set overlay type window");
              // On Android this window type also needs the permission to draw over other apps.
              hotspot.wifiSettingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            hotspot.wifiSettingsDialog.show();
            AppLog.debug("HotspotServiceHelper", "showGotoWifiSettingsDialog done");
          }
        }
        break;
    }
  }
}
