/*
 * Handles the result of a Wi-Fi P2P removeGroup request by logging it and then asking the stored
 * MotoWifiDirectMgr to create a group.
 */
package app.connectivity;

import android.net.wifi.p2p.WifiP2pManager;

import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;

import app.util.AppLog;

public class RemoveGroupListener implements WifiP2pManager.ActionListener {
    public final MotoWifiDirectMgr manager;

    public RemoveGroupListener(MotoWifiDirectMgr manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(int reason) {
        AppLog.debug("MotoWifiDirectMgr", "checkIfNeedCreateGroup, removeGroup, onFailure: " + reason);
        // createGroup is also called on failure, so a new group is requested whatever the removal
        // outcome.
        manager.createGroup();
    }

    @Override
    public void onSuccess() {
        AppLog.debug("MotoWifiDirectMgr", "checkIfNeedCreateGroup, removeGroup, onSuccess");
        manager.createGroup();
    }
}
