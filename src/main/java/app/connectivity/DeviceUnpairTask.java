/*
 * Unpairs one device over its WebSocket and then tells every listener. The socket is found first
 * by deviceId through the manager. Failing that, it is found by scanning the manager's webSockets
 * map for a key whose paired id matches realDeviceId. When a socket is found, a pair message is
 * sent on it before it is closed, so the message goes out ahead of the close frame. Listeners are
 * notified even when no socket exists.
 */
package app.connectivity;

import static app.util.AppLog.debug;

import com.motorola.zenvetra.connectivity.bean.PairData;
import com.motorola.zenvetra.connectivity.bean.WsData;

import app.ble.broadcast.BleBroadcastHelper;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;
import org.java_websocket.framing.CloseFrame;

public final class DeviceUnpairTask implements Runnable {
    public final MotoConnectivityManager manager;
    public final String deviceId;
    public final String realDeviceId;

    @Override
    public final void run() {
        org.java_websocket.WebSocket socket = manager.getValidWebSocket(deviceId);
        if (socket == null) {
            // When several keys match realDeviceId the loop does not stop, so the last match wins.
            for (String key : manager.webSockets.keySet()) {
                if (realDeviceId.equals(CommonUtils.getPairedDeviceId(manager.context, key))) {
                    debug("MotoConnectivityManager", "find ws by real deviceId");
                    socket = manager.webSockets.get(key);
                }
            }
        }

        if (socket != null) {
            WsData<Object> data = new WsData<>("1",
                    DeviceIdUtils.getPairingId(manager.context), 0,
                    new PairData("1", 2,
                            BleBroadcastHelper.getDeviceId(manager.context)));
            manager.sendMessageToSocket(socket, data);
            debug("MotoConnectivityManager", "close ws due to unpair.");
            // normal close code
            socket.close(CloseFrame.NORMAL, "normal close due to unpair.");
        }

        // notify unpair
        debug("MotoConnectivityManager", "notifyOnDeviceUnpaired");
        for (MotoConnectivityManager.ConnectivityListener listener : manager.listeners.values()) {
            if (listener != null) {
                listener.onDeviceUnpaired(deviceId, realDeviceId);
            }
        }
    }

    public DeviceUnpairTask(MotoConnectivityManager manager, String deviceId, String realDeviceId) {
        this.manager = manager;
        this.deviceId = deviceId;
        this.realDeviceId = realDeviceId;
    }
}
