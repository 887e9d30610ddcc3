package api;

/**
 * Stand-in for the callback interface of the native file-transfer engine (see Api). It reports one
 * download: the offered list (onRequest decides whether it is taken), its start, its progress, and
 * its end. The int after the request id is the transfer type the sender passed in.
 */
public interface FileTransferCallback {

    /** The files start to move; totalSize is the sum of the file sizes. */
    void onStart(String requestId, int type, long totalSize);

    /**
     * The sender offers its files. requestInfo is a JSON object: fileName (the first file),
     * fileCount, totalSize and file (an array of {name, size}). Returning false refuses them.
     */
    boolean onRequest(String requestId, int type, String requestInfo);

    void onProgress(String requestId, int type, long totalSize, long completedSize);

    void onComplete(String requestId, int type, long totalSize);

    /** The transfer ended without completing; the error codes are listed in Api. */
    void onFailure(String requestId, int type, int errorCode, String errorInfo);
}
