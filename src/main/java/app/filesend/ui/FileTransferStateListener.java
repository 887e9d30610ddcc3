package app.filesend.ui;

import com.motorola.zenvetra.beans.DeviceBean;

/** Callbacks for file transfer state changes of a device. */
public interface FileTransferStateListener {

    void onFileListProgress(DeviceBean device, String requestId,
                            int totalFiles, int readyFiles, String message);

    void onFileSendProgress(DeviceBean targetDevice, String requestId,
                            int progress, long fileSize);

    void onFileSendComplete(DeviceBean device, String requestId,
                            int progress, long fileSize);

    void onFileReceiveProgress(DeviceBean device, String requestId,
                               int progress, int status, String message);

    void onFileSizeUpdate(DeviceBean device, String requestId,
                          int progress, long fileSize);

    /**
     * Cancellation reports only completedBytes, with no progress value or total size.
     */
    void onTransferCancelled(DeviceBean device, String requestId, long completedBytes);

    /**
     * Pause and failure carry both downloaded and total sizes beside progress. Error and the send
     * callbacks carry only the total.
     */
    void onTransferPaused(DeviceBean device, String requestId,
                          int progress, long downloadSize, long fileSize);

    void onTransferFailed(DeviceBean device, String requestId,
                          int progress, long downloadSize, long fileSize);

    void onTransferError(DeviceBean device, String requestId,
                         int progress, long fileSize);
}
