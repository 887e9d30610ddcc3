/*
 * Builds the hotspot credentials message once server info arrives, then passes it to the
 * JsonCallback. The root carries the device identity fields with cmd 5 and serviceId 13, plus an
 * optional Wi-Fi policy holding the local IP. A nested data object carries a generated SSID and
 * passphrase along with the same fp, port and token.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import app.ble.broadcast.DeviceNameUtils;
import app.connect.service.HotspotServiceHelper;
import app.remote.decoder.DeviceUtils;

import com.motorola.zenvetra.connectivity.MotoWebSocketManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiCredentialsJsonCallback implements MotoWebSocketManager.ServerInfoCallback {
    public final Context context;
    public final DeviceIdUtils.JsonCallback callback;

    @Override
    public final void onServerInfo(MotoWebSocketManager.ServerInfo serverInfo) {
        int port;
        String fp;
        String token;

        // Null server info gives port -1 and an empty fp and token, in both the root and data.
        if (serverInfo != null) {
            port = serverInfo.getPort();
            fp = serverInfo.getFp();
            token = serverInfo.getToken();
        } else {
            port = -1;
            fp = "";
            token = "";
        }

        JSONObject rootObj = new JSONObject();
        JSONArray policiesArr = new JSONArray();
        JSONObject wifiPolicyObj = new JSONObject();
        JSONArray wifiPolicyArr = new JSONArray();
        JSONObject dataObj = new JSONObject();

        // Both values are generated before the JSON is built, so they exist even if the build
        // fails.
        String ssid = HotspotServiceHelper.getInstance(context).generateSsid();
        String pwd = HotspotServiceHelper.getInstance(context).generatePassphrase();

        AppLog.debug("CommonValues", "fingerPrint:" + fp);

        try {
            rootObj.put(
                    "appVer", CommonUtils.getAppVersionName(context));
            rootObj.put("ver", 1);
            rootObj.put("cmd", 5);
            rootObj.put("deviceId", DeviceIdUtils.getDeviceId(context));
            rootObj.put("deviceName", DeviceNameUtils.getDeviceName(context));
            rootObj.put("type", 2);
            rootObj.put(
                    "os",
                    DeviceUtils.isArcDevice(context)
                            ? 7
                            : 1);
            rootObj.put("serviceId", 13);
            rootObj.put("fp", fp);
            rootObj.put("token", token);

            // policies is always put, but it stays an empty array when no Wi-Fi address is known.
            String ip = CommonUtils.getWifiIpAddress(context);
            if (!TextUtils.isEmpty(ip)) {
                wifiPolicyArr.put(ip);
                wifiPolicyObj.put("wifi", wifiPolicyArr);
                policiesArr.put(wifiPolicyObj);
            }
            rootObj.put("policies", policiesArr);
            rootObj.put("wsPort", port);

            // data repeats fp, wsPort and token from the root alongside the credentials.
            dataObj.put("cmd", 1);
            dataObj.put("ssid", ssid);
            dataObj.put("pwd", pwd);
            dataObj.put("authType", 2);
            dataObj.put("fp", fp);
            dataObj.put("wsPort", port);
            dataObj.put("token", token);

            rootObj.put("data", dataObj);
            rootObj.put("version", "3.0.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Delivered on every path; the object is partly filled if a JSONException stopped the
        // build.
        this.callback.onResult(rootObj);
    }

    public WifiCredentialsJsonCallback(Context context, DeviceIdUtils.JsonCallback callback) {
        this.context = context;
        this.callback = callback;
    }
}
