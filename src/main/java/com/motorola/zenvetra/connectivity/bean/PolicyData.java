/*
 * Gathers connection endpoints for a peer: the Wi-Fi IP address and a three-part Wi-Fi Direct
 * entry of name, group name and passphrase. The constructor asks MotoWifiDirectMgr for these and
 * may block the calling thread for up to 2.5 s. getPolicyData then wraps the stored arrays as
 * single-key maps.
 */
package com.motorola.zenvetra.connectivity.bean;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PolicyData {
    public String[] wfd;
    public String[] wifi;

    public PolicyData(Context context) {
        MotoWifiDirectMgr wifiMgr;
        String wfdName, groupName, password;

        String ip = CommonUtils.getWifiIpAddress(context);
        // With no IP, wifi stays null and getPolicyData leaves out the "wifi" entry.
        if (!TextUtils.isEmpty(ip)) {
            this.wifi = new String[]{ip};
        }

        wifiMgr = MotoWifiDirectMgr.getInstance(context);
        // Without a P2P manager the group name is "" and there is no wait.
        if (wifiMgr.p2pManager == null) {
            groupName = "";
        } else {
            // Wait up to 2.5 s for the group name to be delivered
            wifiMgr.groupLatch = new CountDownLatch(1);
            // The latch is installed before checkIfNeedCreateGroup runs, and the wait happens only
            // when that call returns a non-empty string.
            if (!TextUtils.isEmpty(wifiMgr.checkIfNeedCreateGroup())) {
                try {
                    wifiMgr.groupLatch.await(2500L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    AppLog.debug("MotoWifiDirectMgr", "blockToGetGroupName timeout!");
                }
            }
            // This runs after a count-down, a timeout or an interrupt, so the value may still be
            // unset if the 2.5 s ran out.
            groupName = wifiMgr.groupName;
        }
        wfdName = wifiMgr.getWfdName();
        password = wifiMgr.generatePassphrase();
        // The order is fixed at index 0 name, 1 group name, 2 passphrase, and a new passphrase is
        // generated for every PolicyData.
        this.wfd = new String[]{wfdName, groupName, password};
    }

    /**
     * Returns zero, one or two single-key maps: "wifi" first, then "wfd" only when withWfd is
     * true.
     */
    public List<Map<String, List<String>>> getPolicyData(boolean withWfd) {
        List<Map<String, List<String>>> policy_data = new ArrayList<>();

        if (this.wifi != null) {
            Map<String, List<String>> wifi_map = new HashMap<>();
            wifi_map.put("wifi", Arrays.asList(this.wifi));
            policy_data.add(wifi_map);
        }
        // wfd is always set by the constructor, so true always adds this entry. For example, an IP
        // with false gives [{wifi=[ip]}], and no IP with true gives [{wfd=[name, group, pass]}].
        if (withWfd) {
            Map<String, List<String>> wfd_map = new HashMap<>();
            wfd_map.put("wfd", Arrays.asList(this.wfd));
            policy_data.add(wfd_map);
        }
        return policy_data;
    }
}
