package app.connectivity;

import app.mdns.gatt.MdnsDiscoveryManager2;
import app.util.AppLog;

public class MdnsSendCallback implements MdnsDiscoveryManager2.SendCallback {
    public MdnsSendCallback(ConnectivityManager2 manager) {
    }

    @Override
    public void onFailure(String hostAddress, int resultCode, String msg) {
        AppLog.debug("MotoConnectivityManager", "mdns send data failure, errorCode: " + resultCode + ", error:" + msg);
    }

    @Override
    public void onSuccess(String hostAddress) {
        AppLog.debug("MotoConnectivityManager", "mdns send data success");
    }
}
