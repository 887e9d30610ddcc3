/*
 * Handles message 1 on the given looper. Its obj is a remote IP string: the handler closes the
 * server-side socket stored under that IP in manager.connections and removes the entry. Other
 * message codes are ignored.
 */
package app.mdns.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.util.AppLog;

/** Closes a server-side WebSocket when its timeout message arrives. */
public class WsTimeoutHandler extends Handler {
    public final WsGattServerManager manager;

    public WsTimeoutHandler(WsGattServerManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // obj must be a String; any other type would throw ClassCastException.
                String remoteIp = (String) msg.obj;
                if (!TextUtils.isEmpty(remoteIp)) {
                    AppLog.debug("WsGattServerManager", "timeout close:" + remoteIp);
                    AppLog.debug("WsGattServerManager", "closeWs:" + remoteIp);
                    org.java_websocket.WebSocket webSocket = manager.connections.get(remoteIp);
                    if (webSocket != null) {
                        webSocket.close();
                    }
                    // The entry is removed even when no socket was found, so a stale key is
                    // cleared either way.
                    manager.connections.remove(remoteIp);
                }
                break;
        }
    }
}
