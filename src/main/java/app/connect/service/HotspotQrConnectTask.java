/*
 * Starts joining the helper's hotspot as a QR-code connection, unless a hotspot is already
 * connected or a trigger or Wi-Fi-suggestion attempt is under way.
 */
package app.connect.service;

import app.util.AppLog;

import com.motorola.zenvetra.beans.DeviceBean;

public final class HotspotQrConnectTask implements Runnable {

    public final HotspotServiceHelper service;

    public HotspotQrConnectTask(HotspotServiceHelper service) {
        this.service = service;
    }

    @Override
    public final void run() {
        AppLog.debug("HotspotServiceHelper", "connectViaQRcode");
        HotspotServiceHelper.ConnectState state = service.connectState;
        if (state == HotspotServiceHelper.ConnectState.CONNECTED) {
            AppLog.debug("HotspotServiceHelper", "There is already a connected hotspot.");
        } else if (state != HotspotServiceHelper.ConnectState.CONNECTING_TRIGGER
                && state != HotspotServiceHelper.ConnectState.CONNECTING_WIFI_SUGGESTION) {
            // Every other state is reset and restarted, including an earlier CONNECTING_QR_CODE
            // attempt; the DeviceBean built from unsetId marks the connection as pending.
            service.reset();
            service.pendingDevice = new DeviceBean(service.unsetId);
            service.setConnectState(HotspotServiceHelper.ConnectState.CONNECTING_QR_CODE);
            service.prepareWifiConnect();
            // Suggestion is used directly when the Wi-Fi utilities require it, and as a fallback
            // when connect returns 2; any other result leaves pendingDevice set, which
            // WifiStateChangeTask checks once the network connects.
            if (service.mWifiUtils.isSuggestionRequired()) {
                service.connectWifiBySuggestion();
            } else if (service.mWifiUtils.connect(service.ssid, service.passphrase) == 2) {
                service.connectWifiBySuggestion();
            }
        } else {
            AppLog.debug("HotspotServiceHelper",
                    "There is already a connecting hotspot, state: " + service.connectState);
        }
    }
}
