/*
 * Wraps the platform WifiManager and ConnectivityManager behind a lazily created shared instance
 * to join a WPA-PSK network by SSID and password, judge whether the current connection is open,
 * and report connection state. connect first calls isConnectedTo and, when that fails,
 * isWifiConnected before it adds and enables the network. isOpenNetwork and isConnectedTo both
 * overwrite the shared connectionInfo field with a fresh reading. isSuggestionRequired tells
 * callers whether the legacy add-and-enable path in connect can apply on this device.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class WifiUtils {
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager;
    public WifiInfo connectionInfo;
    public Context context;
    public static WifiUtils instance;

    public WifiUtils(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context from the
     * first call is kept and later contexts are ignored.
     */
    public synchronized static WifiUtils getInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtils(context);
        }
        return instance;
    }

    /**
     * Returns 0 once the network was added, 1 if already connected to the SSID, 2 on failure.
     */
    public int connect(String ssid, String password) {
        // Clearing every bit set ensures that only the flags set below take effect.
        WifiConfiguration conf = new WifiConfiguration();
        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();
        // The SSID is stored in double quotes as a text SSID, so "Home" becomes "\"Home\"".
        conf.SSID = "\"" + ssid + "\"";
        // Returns before any network is added or the current one is dropped.
        if (isConnectedTo(ssid)) {
            // Already connected to the target router
            return 1;
        }
        conf.preSharedKey = "\"" + password + "\"";
        // A hidden SSID makes the system probe for the network even when it isn't broadcast.
        conf.hiddenSSID = true;
        // Allowing both TKIP and CCMP ciphers lets the configuration match routers that use either
        // one.
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.status = WifiConfiguration.Status.ENABLED;
        try {
            // Drops the current Wi-Fi link before the new network is added and enabled.
            if (isWifiConnected()) {
                wifiManager.disconnect();
            }
            int currentNetworkId = wifiManager.addNetwork(conf);
            AppLog.debug("WifiUtils", "Wifi network id " + currentNetworkId);
            // addNetwork returns -1 on failure, which falls through to return 2.
            if (currentNetworkId != -1) {
                boolean connected = false;
                final int maxRetries = 3;
                // Up to three enableNetwork attempts are made. The result is 0 even when all of
                // them fail, so 0 means the network was added, not joined.
                for (int i = 0; i < maxRetries; i++) {
                    connected = wifiManager.enableNetwork(currentNetworkId, true);
                    AppLog.debug("WifiUtils", "connect: " + i + ", result:" + connected);
                    if (connected) {
                        break;
                    }
                }
                AppLog.debug("WifiUtils", "final connect result:" + connected);
                return 0;
            }
        } catch (Exception e) {
            // Any exception from the manager calls is logged and reported as 2.
            AppLog.error("WifiUtils", "addNetwork exception: " + e);
        }
        return 2;
    }

    public boolean isOpenNetwork() {
        connectionInfo = wifiManager.getConnectionInfo();
        // No connection info is treated as an open network.
        if (connectionInfo == null) {
            return true;
        }
        // On API 31 and above, the security type comes straight from the connection. 0 is the open
        // type and -1 is unknown, so both count as open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int securityType = connectionInfo.getCurrentSecurityType();
            return securityType <= 0;
        } else {
            // Below API 31, the scan result whose quoted SSID and BSSID both match the connection
            // is found, and its capabilities string is searched. A missing or empty scan list
            // counts as open.
            List<ScanResult> networkList = wifiManager.getScanResults();
            if (networkList == null || networkList.size() < 1) {
                AppLog.debug("WifiUtils", "null wifilist");
                return true;
            }
            String connectedSSID = connectionInfo.getSSID();
            String connectedBSSID = connectionInfo.getBSSID();
            for (ScanResult result : networkList) {
                String quotedSsid = "\"" + result.SSID + "\"";
                if (quotedSsid.equals(connectedSSID)) {
                    if (result.BSSID.equals(connectedBSSID)) {
                        AppLog.debug("WifiUtils",  "[matched]: capability: " + result.capabilities);
                        boolean isWep = result.capabilities.contains("WEP");
                        boolean isSae = result.capabilities.contains("SAE");
                        boolean isPsk = result.capabilities.contains("PSK");
                        boolean isEap = result.capabilities.contains("EAP");
                        // WiFi OWE:
                        boolean isOwe = result.capabilities.contains("OWE");
                        // "OWE_TRANSITION" also contains "OWE", so the transition case is tested
                        // first. It counts as open only when the device lacks Enhanced Open
                        // support.
                        boolean isOweTransition = result.capabilities.contains("OWE_TRANSITION");
                        // WAPI security method
                        boolean isWapi = result.capabilities.contains("WAPI-CERT");

                        if (isWep || isSae || isPsk || isEap || isWapi) {
                            return false;
                        }
                        if (isOweTransition) {
                            return !wifiManager.isEnhancedOpenSupported();
                        }
                        if (isOwe) {
                            return false;
                        }
                        // A matched access point with none of these tokens stops the search and
                        // counts as open, as does finding no match at all.
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * From Android 10 the legacy addNetwork and enableNetwork work only for system apps; any other
     * app has to join through a network suggestion.
     */
    public boolean isSuggestionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !CommonUtils.isSystemPackage(context, context.getPackageName());
    }

    public boolean isWifiConnected() {
        // A null NetworkInfo for the Wi-Fi type counts as not connected.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    public boolean isConnectedTo(String SSID) {
        connectionInfo = wifiManager.getConnectionInfo();
        String connectedSsid = connectionInfo.getSSID();
        // The reported SSID is compared in its quoted form, so the argument gets the same quotes.
        // On a mismatch, both values are logged.
        String ssid = "\"" + SSID + "\"";
        if (ssid.equals(connectedSsid)) {
            return true;
        }
        AppLog.debug("WifiUtils", "isConnected, SSID = " + SSID + ", connectedSsid = " + connectedSsid);
        return false;
    }


}
