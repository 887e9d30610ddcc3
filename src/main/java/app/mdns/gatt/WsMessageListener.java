/*
 * Implemented by MdnsManager, which passes each call on to its own messageListeners.
 */
package app.mdns.gatt;

/**
 * Handles binary and text WebSocket messages for a peer.
 */
public interface WsMessageListener {
    void onBinaryMessage(String remoteIp, byte[] payload);

    void onTextMessage(String remoteIp, String text);
}
