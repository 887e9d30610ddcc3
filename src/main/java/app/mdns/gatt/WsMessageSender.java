package app.mdns.gatt;

/**
 * Handles binary and text WebSocket messages for a peer.
 */
public interface WsMessageSender {
    void sendBytes(String messageId, byte[] payload);

    void sendText(String messageId, String text);
}
