package remote.clipboard;

/**
 * Receives a transfer offer for a device: the address, port and fingerprint to download from.
 */
public interface ClipboardEventListener {
    void onTransferEvent(String deviceId, String ip, int port, String fingerprint);
}
