/*
 * Drops the phone's current Wi-Fi connection through the helper's WifiManager;
 * HotspotDisconnectTask posts it after a one-second delay.
 */
package app.connect.service;

public final class DisconnectHotspotTask implements Runnable {
    public final HotspotServiceHelper service;

    public DisconnectHotspotTask(HotspotServiceHelper service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.mWifiUtils.wifiManager.disconnect();
    }
}
