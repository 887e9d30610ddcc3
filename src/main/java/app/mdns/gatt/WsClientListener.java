/*
 * Handles OkHttp events for one client connection to hostIp and updates the shared state on
 * WsClientManager. When the socket opens it replays the pending WsConnectRequest send through
 * MdnsManager.sendData. A failure while still connecting is reported to that request's
 * SendCallback. Binary frames are forwarded to the manager's listener, tagged with hostIp.
 */
package app.mdns.gatt;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import app.util.AppLog;

/**
 * WebSocket Listener for Client Manager.
 */
public class WsClientListener extends WebSocketListener {
    public final WsClientManager manager;
    public final WsClientManager.WsConnectCallback connectCallback;
    public final String hostIp;

    public WsClientListener(WsClientManager manager,
                            WsClientManager.WsConnectCallback connectCallback, String hostIp) {
        this.manager = manager;
        this.connectCallback = connectCallback;
        this.hostIp = hostIp;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        AppLog.debug("WsGattClientManager", "onClosed:" + reason);
        // Closing only resets state; no callback is told.
        manager.connecting = false;
        manager.webSocket = null;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        AppLog.debug("WsGattClientManager", "onFailure:" + t.getMessage());
        if (response != null) {
            AppLog.debug("WsGattClientManager", "onFailure: response" + response.toString());
        }

        // The manager's stored socket is cancelled and cleared so that it is not reused after a
        // failure.
        if (manager.webSocket != null) {
            manager.webSocket.cancel();
            manager.webSocket = null;
        }

        // Only failures during connection setup reach the caller; the failure of an established
        // socket is only logged.
        if (manager.connecting && connectCallback != null) {
            String message = t.getMessage();
            // The cast assumes every non-null callback is a WsConnectRequest; any other
            // implementation would throw ClassCastException.
            WsConnectRequest request = (WsConnectRequest) connectCallback;
            AppLog.debug("R4AMdnsManager", "fail to open ws: " + request.device);
            MdnsManager.SendCallback sendCallback = request.callback;
            if (sendCallback != null) {
                // Passes the fixed code 97 together with the throwable's message, which may be
                // null.
                sendCallback.onFailure(hostIp, 97, message);
            }
        }
        manager.connecting = false;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        AppLog.debug("WsGattClientManager", "onOpen webSocket:" +
                webSocket.request().url() + " response:" + response.request().url());

        manager.connecting = false;
        manager.webSocket = webSocket;
        manager.hostIp = hostIp;

        if (connectCallback != null) {
            // send the pending request now that the connection is open
            WsConnectRequest request = (WsConnectRequest) connectCallback;
            AppLog.debug("R4AMdnsManager", "ws onOpen: " + request.device);
            request.manager.sendData(hostIp, request.serviceName, request.payload, request.callback);
        }
    }

    // Frames the peer sends back on this connection go to the same receiver as the server's.
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Only binary frames are handled; text frames fall to WebSocketListener's empty default.
        if (manager.listener != null) {
            manager.listener.onBinaryMessage(hostIp, bytes.toByteArray());
        }
    }
}
