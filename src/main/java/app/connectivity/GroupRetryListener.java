/*
 * Polls for the expected Wi-Fi Direct group after it was requested, retrying on a delay until the
 * group appears or the retries run out. Every path that does not retry ends by asking for the peer
 * discovery state, so that discovery can be started.
 */
package app.connectivity;

import static app.util.AppLog.debug;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;
import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr.WifiDirectHandler;

import java.util.concurrent.CountDownLatch;

public final class GroupRetryListener implements WifiP2pManager.GroupInfoListener {
    public final WifiDirectHandler handler;

    public GroupRetryListener(WifiDirectHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
        if (wifiP2pGroup == null || !handler.wifiDirectMgr.groupName.equals(wifiP2pGroup.getNetworkName())) {
            debug("MotoWifiDirectMgr", "Found no group!");
            int retryCount = MotoWifiDirectMgr.groupInfoRetryCount;
            // The counter is static and shared. Values 0 to 3 schedule another check 400 ms later,
            // so at most four retries (1.6 s) happen before the fifth miss clears the group.
            if (retryCount < 4) {
                MotoWifiDirectMgr.groupInfoRetryCount = retryCount + 1;
                handler.wifiDirectMgr.mHandler.sendEmptyMessageDelayed(1, 400L);
                // Returning here skips the discovery request until a later check ends without a
                // retry.
                return;
            }
            MotoWifiDirectMgr.clearGroup(handler.wifiDirectMgr);
        } else {
            debug("MotoWifiDirectMgr", "Group is available.");
            CountDownLatch countDownLatch = handler.wifiDirectMgr.groupLatch;
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }
        MotoWifiDirectMgr wifiDirectMgr = handler.wifiDirectMgr;
        WifiP2pManager p2pManager = wifiDirectMgr.p2pManager;
        if (p2pManager != null) {
            p2pManager.requestDiscoveryState(wifiDirectMgr.p2pChannel, new PeerDiscoveryStarter(wifiDirectMgr));
        }
    }
}
