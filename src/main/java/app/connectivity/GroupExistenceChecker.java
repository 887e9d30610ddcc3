/*
 * Checks the current Wi-Fi Direct group against the name MotoWifiDirectMgr expects and makes sure
 * that group is the one in place. A group with another name is removed and a missing group is
 * created. A matching group releases whoever waits on groupLatch.
 */
package app.connectivity;

import static app.util.AppLog.debug;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;

import java.util.concurrent.CountDownLatch;

import app.common.text.util.StringUtils;

public final class GroupExistenceChecker implements WifiP2pManager.GroupInfoListener {
    public final MotoWifiDirectMgr wifiDirectMgr;

    public GroupExistenceChecker(MotoWifiDirectMgr wifiDirectMgr) {
        this.wifiDirectMgr = wifiDirectMgr;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
        String name = null;
        if (wifiP2pGroup != null) {
            name = wifiP2pGroup.getNetworkName();
        }
        StringUtils.logAppend("checkIfNeedCreateGroup, existGroupName: ", name, "MotoWifiDirectMgr");
        // A null name (no group) never equals groupName, and being empty it goes to the create
        // step rather than the remove step.
        if (!wifiDirectMgr.groupName.equals(name)) {
            if (!TextUtils.isEmpty(name)) {
                // remove group
                wifiDirectMgr.p2pManager.removeGroup(wifiDirectMgr.p2pChannel, new RemoveGroupListener(wifiDirectMgr));
                // The latch is counted down only when the names match, never on the remove or
                // create paths.
                return;
            }
            debug("MotoWifiDirectMgr", "checkIfNeedCreateGroup, this group doesn't exist, create it");
            wifiDirectMgr.createGroup();
            return;
        }
        CountDownLatch countDownLatch = wifiDirectMgr.groupLatch;
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
        debug("MotoWifiDirectMgr", "checkIfNeedCreateGroup, the group already exists, return");
    }
}
