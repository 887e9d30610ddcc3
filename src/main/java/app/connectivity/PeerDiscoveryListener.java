/*
 * Wi-Fi P2P ActionListener for a peer discovery request that only logs whether the request was
 * accepted; the manager argument is not kept.
 */
package app.connectivity;

import android.net.wifi.p2p.WifiP2pManager;

import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;

import app.util.AppLog;

public class PeerDiscoveryListener implements WifiP2pManager.ActionListener {
    public PeerDiscoveryListener(MotoWifiDirectMgr manager) {

    }

    @Override
    public void onFailure(int reason) {
        // The reason code is logged as a raw int, and no retry or other follow-up happens here.
        AppLog.debug("MotoWifiDirectMgr", "discoveryPeers onFailure = " + reason);
    }

    @Override
    public void onSuccess() {
        AppLog.debug("MotoWifiDirectMgr", "discoveryPeers onSuccess");
    }
}
