/*
 * Handles a Wi-Fi scan-results broadcast for the hotspot helper, but acts only while the helper is
 * in CONNECTING_SCAN_WIFI. It then searches the scan results for the helper's target SSID and
 * joins it through connectToHotspot. If the SSID is absent, it falls back to a Wi-Fi suggestion.
 */
package app.connect.service;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.util.AppLog;

import java.util.List;

public final class ScanResultsTask implements Runnable {
    public final HotspotServiceHelper.ScanResultsReceiver receiver;
    public final Intent intent;

    public ScanResultsTask(HotspotServiceHelper.ScanResultsReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            HotspotServiceHelper helper = receiver.helper;
            if (helper.connectState == HotspotServiceHelper.ConnectState.CONNECTING_SCAN_WIFI) {
                List<ScanResult> scanResults = helper.mWifiUtils.wifiManager.getScanResults();
                AppLog.debug("HotspotServiceHelper", "SCAN_RESULTS_AVAILABLE_ACTION");
                for (ScanResult result : scanResults) {
                    String ssid = helper.ssid;
                    // Exact string match; a null target SSID matches nothing, so the loop ends in
                    // the suggestion fallback.
                    if (ssid != null && ssid.equals(result.SSID)) {
                        AppLog.debug("HotspotServiceHelper", "[wifi]= " + result);
                        HotspotServiceHelper.connectToHotspot(helper);
                        return;
                    }
                }
                // target hotspot not found in the scan results
                helper.connectWifiBySuggestion();
                return;
            }
            AppLog.debug("HotspotServiceHelper", "Not in scan wifi state");
        }
    }
}
