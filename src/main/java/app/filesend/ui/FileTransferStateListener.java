package app.filesend.ui;

import com.motorola.zenvetra.beans.DeviceBean;

/** Callbacks for file transfer state changes of a device. */
public interface FileTransferStateListener {

    void onFileListProgress(DeviceBean device, String requestId,
                            int type, long totalSize, long completedSize);

    void onFileSendProgress(DeviceBean targetDevice, String requestId,
                            int progress, long fileSize);

    void onFileSendComplete(DeviceBean device, String requestId,
                            int progress, long fileSize);

    void onFileReceiveProgress(DeviceBean device, String requestId,
                               int progress, long fileSize);

    void onFileSizeUpdate(DeviceBean device, String requestId,
                          int type, long totalSize, long completedSize);

    /**
     * Cancellation reports only completedBytes, with no progress value or total size.
     */
    void onTransferCancelled(DeviceBean device, String requestId, long completedBytes);

    /**
     * Pause carries only the total size. Failure and error carry the engine's error and code with
     * its message.
     */
    void onTransferPaused(DeviceBean device, String requestId,
                          int progress, long fileSize);

    void onTransferFailed(DeviceBean device, String requestId,
                          int error, int errorCode, String message);

    void onTransferError(DeviceBean device, String requestId,
                         int error, int errorCode, String message);
}
