package remote.clipboard;

/**
 * The listener a RemoteClipboardSession hands its file-transfer events to: the transfer service's
 * ClipboardEventListener under the name the session uses.
 */
public interface ClipboardSyncListener extends ClipboardEventListener {
}
