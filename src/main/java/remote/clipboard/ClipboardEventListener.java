package remote.clipboard;

/**
 * Receives transfer events tagged with a device id and a type string.
 */
public interface ClipboardEventListener {
    void onTransferEvent(String deviceId, String type, int progress, String text);
}
