package app.mdns.gatt;

import e.f0;
import e.k0;
import e.l0;

import app.util.AppLog;

/**
 * WebSocket Listener for Client Manager.
 */
public class WsClientListener extends l0 {
    public final WsClientManager manager;
    public final WsClientManager.WsConnectCallback connectCallback;
    public final String clientName;

    public WsClientListener(WsClientManager manager,
                            WsClientManager.WsConnectCallback connectCallback, String clientName) {
        this.manager = manager;
        this.connectCallback = connectCallback;
        this.clientName = clientName;
    }

    @Override
    public void a(k0 webSocket, int code, String reason) {
        AppLog.debug("WsGattClientManager", "onClosed:" + reason);
        manager.connecting = false;
        manager.webSocket = null;
    }

    @Override
    public void b(k0 webSocket, Throwable t, f0 response) {
        AppLog.debug("WsGattClientManager", "onFailure:" + t.getMessage());
        if (response != null) {
            AppLog.debug("WsGattClientManager", "onFailure: response" + response.toString());
        }

        if (manager.webSocket != null) {
            manager.webSocket.cancel();
            manager.webSocket = null;
        }

        if (manager.connecting && connectCallback != null) {
            String message = t.getMessage();
            WsConnectRequest request = (WsConnectRequest) connectCallback;
            AppLog.debug("R4AMdnsManager", "fail to open ws: " + request.device);
            MdnsDiscoveryManager2.SendCallback sendCallback = request.callback;
            if (sendCallback != null) {
                sendCallback.onError(clientName, 97, message);
            }
        }
        manager.connecting = false;
    }

    @Override
    public void c(k0 webSocket, f0 response) {
        AppLog.debug("WsGattClientManager", "onOpen webSocket:" +
                ((e.m0.n.d_2) webSocket).t.b + " response:" + response.a.b);

        manager.connecting = false;
        manager.webSocket = webSocket;
        manager.deviceId = clientName;

        if (connectCallback != null) {
            // send the pending request now that the connection is open
            WsConnectRequest request = (WsConnectRequest) connectCallback;
            AppLog.debug("R4AMdnsManager", "ws onOpen: " + request.device);
            request.manager.send(clientName, request.serviceName, request.payload, request.callback);
        }
    }
}
