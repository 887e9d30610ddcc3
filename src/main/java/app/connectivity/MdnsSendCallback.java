/*
 * Receives the outcome of an mDNS send through MdnsManager.SendCallback and only writes it to the
 * debug log; the manager argument is not kept.
 */
package app.connectivity;

import app.mdns.gatt.MdnsManager;
import app.util.AppLog;

public class MdnsSendCallback implements MdnsManager.SendCallback {
    public MdnsSendCallback(MotoConnectivityManager manager) {
    }

    @Override
    public void onFailure(String hostAddress, int resultCode, String msg) {
        // The result code and message go into the log text; hostAddress is not used in either
        // callback.
        AppLog.debug("MotoConnectivityManager", "mdns send data failure, errorCode: " + resultCode + ", error:" + msg);
    }

    @Override
    public void onSuccess(String hostAddress) {
        AppLog.debug("MotoConnectivityManager", "mdns send data success");
    }
}
