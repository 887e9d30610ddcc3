/*
 * Turns a Wi-Fi network-state broadcast into hotspot connect or disconnect events on the helper. A
 * connected network completes a pending connection only when the phone is on the target SSID or
 * previousSsid. A lost network ends an established connection. Broadcasts with any other action
 * are ignored.
 */
package app.connect.service;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.util.AppLog;
import app.util.CommonUtils;
import app.util.WifiUtils;

public final class WifiStateChangeTask implements Runnable {
    public final HotspotServiceHelper.WifiStateReceiver receiver;
    public final Intent intent;

    public WifiStateChangeTask(HotspotServiceHelper.WifiStateReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            HotspotServiceHelper helper = receiver.helper;
            // receiverReady is cleared on every network-state broadcast, even one that carries no
            // NetworkInfo.
            if (helper.receiverReady) {
                helper.receiverReady = false;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                AppLog.debug("HotspotServiceHelper", "isConnected = " + networkInfo.isConnected());
                if (networkInfo.isConnected()) {
                    AppLog.debug("HotspotServiceHelper", "localIp = " + CommonUtils.getWifiIpAddress(helper.mContext));
                    // Being connected to some other network leaves the pending connection waiting.
                    if (helper.pendingDevice != null
                            && (WifiUtils.getInstance(helper.mContext).isConnectedTo(helper.ssid)
                            || WifiUtils.getInstance(helper.mContext).isConnectedTo(helper.previousSsid))) {
                        helper.notifyConnected();
                    }
                } else {
                    // A disconnect while only a pending device exists does not end that attempt
                    // here.
                    if (helper.connectedDevice != null) {
                        helper.notifyDisconnected();
                    }
                }
            }
        }
    }
}
