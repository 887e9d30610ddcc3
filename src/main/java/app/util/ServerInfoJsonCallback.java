/*
 * Builds this device's connection announcement once the WebSocket server info arrives, then passes
 * it to the JsonCallback. The server's port, fp and token fill the root object. The policies array
 * holds an optional Wi-Fi entry with the local IP, followed by a Wi-Fi Direct entry with a name, a
 * group name and a passphrase. The object is delivered even when a JSONException stops the build
 * partway.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import app.ble.broadcast.DeviceNameUtils;
import app.ble.common.BleConstants;
import app.remote.decoder.DeviceUtils;

import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerInfoJsonCallback implements MotoWebSocketManager.ServerInfoCallback {
    public final Context context;
    public final DeviceIdUtils.JsonCallback callback;

    @Override
    public final void onServerInfo(MotoWebSocketManager.ServerInfo serverInfo) {
        JSONObject rootObj;
        JSONArray policiesArr;
        JSONObject wifiOuterObj;
        JSONArray wifiArr;
        JSONObject policyEntryObj;
        JSONArray policyEntryArr;

        int port;
        String fp;
        String token;

        // With no server info, the port is -1 and fp and token are empty, and the message is still
        // built.
        if (serverInfo != null) {
            port = serverInfo.getPort();
            fp = serverInfo.getFp();
            token = serverInfo.getToken();
        } else {
            port = -1;
            fp = "";
            token = "";
        }

        rootObj = new JSONObject();
        policiesArr = new JSONArray();
        wifiOuterObj = new JSONObject();
        wifiArr = new JSONArray();
        policyEntryObj = new JSONObject();
        policyEntryArr = new JSONArray();

        try {
            rootObj.put("appVer", CommonUtils.getAppVersionName(context));
            rootObj.put("ver", 1);
            rootObj.put("cmd", 1);
            rootObj.put("deviceId", DeviceIdUtils.getDeviceId(context));
            rootObj.put("deviceName", DeviceNameUtils.getDeviceName(context));
            rootObj.put("type", 2);

            int os =
                    DeviceUtils.isArcDevice(context)
                            ? 7
                            : 1;
            rootObj.put("os", os);

            rootObj.put("cap", BleConstants.capability);
            rootObj.put("fp", fp);
            rootObj.put("token", token);

            String ip = CommonUtils.getWifiIpAddress(context);
            if (!TextUtils.isEmpty(ip)) {
                wifiArr.put(ip);
                wifiOuterObj.put("wifi", wifiArr);
                policiesArr.put(wifiOuterObj);
            }

            MotoWifiDirectMgr wifiDirectMgr = MotoWifiDirectMgr.getInstance(context);
            // checkIfNeedCreateGroup runs before getWfdName and generatePassphrase. The array
            // order is name, group name, then passphrase.
            String groupName = wifiDirectMgr.checkIfNeedCreateGroup();
            policyEntryArr.put(wifiDirectMgr.getWfdName());
            policyEntryArr.put(groupName);
            policyEntryArr.put(wifiDirectMgr.generatePassphrase());

            policyEntryObj.put("wfd", policyEntryArr);
            policiesArr.put(policyEntryObj);

            rootObj.put("policies", policiesArr);

            rootObj.put("wsPort", port);
            rootObj.put("serviceId", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs on every path, with whatever fields were set before any JSONException.
        this.callback.onResult(rootObj);
    }

    public ServerInfoJsonCallback(Context context, DeviceIdUtils.JsonCallback callback) {
        this.context = context;
        this.callback = callback;
    }
}
