/*
 * Starts Wi-Fi Direct peer discovery once the discovery state is reported, but only when discovery
 * is stopped, so a running scan is left alone.
 */
package app.connectivity;

import static app.util.AppLog.debug;

import android.net.wifi.p2p.WifiP2pManager;

import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;

public final class PeerDiscoveryStarter implements WifiP2pManager.DiscoveryStateListener {
    public final MotoWifiDirectMgr wifiDirectMgr;

    public PeerDiscoveryStarter(MotoWifiDirectMgr wifiDirectMgr) {
        this.wifiDirectMgr = wifiDirectMgr;
    }

    @Override
    public final void onDiscoveryStateAvailable(int state) {
        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
            // Without location permission it only logs and returns; nothing here retries discovery
            // later.
            if (!wifiDirectMgr.hasLocationPermission()) {
                debug("MotoWifiDirectMgr", "discoveryPeers, no permssion");
                return;
            }
            debug("MotoWifiDirectMgr", "discoveryPeers");
            wifiDirectMgr.p2pManager.discoverPeers(wifiDirectMgr.p2pChannel, new PeerDiscoveryListener(wifiDirectMgr));
        }
    }
}
