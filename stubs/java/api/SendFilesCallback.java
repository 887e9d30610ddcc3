package api;

/**
 * Stand-in for the send-side callback interface of the native file-transfer engine (see Api). The
 * send side also reports, through onReady, the port it listens on and the fingerprint a
 * downloader must present.
 */
public interface SendFilesCallback extends FileTransferCallback {

    void onReady(String deviceId, String fingerprint, String authKey, long port);
}
