/*
 * Holds the mutable state of one outbound WebSocket, written by WsClientListener callbacks;
 * WsConnectCallback has no methods, and the listener casts it to WsConnectRequest.
 */
package app.mdns.gatt;

import android.content.Context;

import okhttp3.WebSocket;

/**
 * Holds the state of a single WebSocket client connection to a peer.
 */
public class WsClientManager {
    public WebSocket webSocket;
    public WsMessageListener listener;
    public boolean connecting = false;
    public String hostIp;

    public interface WsConnectCallback {
    }

    public WsClientManager(Context context) {
    }
}
