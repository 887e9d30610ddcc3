/*
 * Receives WebSocket server details and answers a device over GATT with how to connect. When info
 * is present, a GattRequest is built and serialised to JSON with Gson. It holds this phone's
 * pairing id and name, the device's service id, the server's token, fingerprint and port, policy
 * data chosen by withWfd, and the app version. The result is handed to the manager's sendGattMsg,
 * which encrypts it or not according to shouldEncrypt.
 */
package app.connectivity;

import com.google.gson.Gson;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.bean.GattRequest;
import com.motorola.zenvetra.connectivity.bean.PolicyData;

import java.util.List;
import java.util.Map;

import app.ble.broadcast.DeviceNameUtils;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;

public final class GattRequestSender implements MotoWebSocketManager.ServerInfoCallback {
    public final MotoConnectivityManager manager;
    public final DeviceBean device;
    public final boolean withWfd;
    public final boolean shouldEncrypt;

    @Override
    public final void onServerInfo(MotoWebSocketManager.ServerInfo info) {
        String gattMsg = null;
        if (info != null) {
            PolicyData data = new PolicyData(manager.context);
            String pairingId = DeviceIdUtils.getPairingId(manager.context);
            String pairingName = DeviceNameUtils.getDeviceName(manager.context);
            int serviceId = device.getServiceId();
            String token = info.getToken();
            String fp = info.getFp();
            int port = info.getPort();
            List<Map<String, List<String>>> policyData = data.getPolicyData(withWfd);
            String versionName = CommonUtils.getAppVersionName(manager.context);
            GattRequest request = new GattRequest("2", pairingId, pairingName, serviceId, 1, token, fp, port, policyData, versionName);
            gattMsg = new Gson().toJson(request);
        }
        // With no server info gattMsg stays null, and sendGattMsg is still called with it.
        manager.sendGattMsg(device, gattMsg, shouldEncrypt);
    }

    public GattRequestSender(MotoConnectivityManager manager, DeviceBean device, boolean withWfd, boolean shouldEncrypt) {
        this.manager = manager;
        this.device = device;
        this.withWfd = withWfd;
        this.shouldEncrypt = shouldEncrypt;
    }
}
