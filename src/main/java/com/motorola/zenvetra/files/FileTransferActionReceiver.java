/*
 * Handles notification button broadcasts for file transfers by routing each action to
 * FileExServiceHelper or FileTransferNotifier. Receive-cancel and send-cancel stop the transfer
 * named by the request id extra, and send-cancel also passes the device id. Send-complete removes
 * the send progress notification keyed by the request id's hashCode. Receive-request and
 * receive-deny both mark the download stopped and clear remoteParams, but each dismisses a
 * different notification.
 */
package com.motorola.zenvetra.files;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.connect.service.FileExServiceHelper;
import app.device.FileTransferNotifier;
import app.util.AppLog;

public class FileTransferActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        AppLog.debug("FileTransferActionReceiver", "action :" + action);
        // Six actions are accepted, but open_files_folder is then excluded, so that action passes
        // the check and does nothing.
        if (("com.motorola.zenvetra.action_open_files_folder".equals(action)
                || "com.motorola.zenvetra.action_file_transfer_receive_cancel".equals(action)
                || "com.motorola.zenvetra.action_file_transfer_receive_request".equals(action)
                || "com.motorola.zenvetra.action_file_transfer_receive_deny".equals(action)
                || "com.motorola.zenvetra.action_file_transfer_send_cancel".equals(action)
                || "com.motorola.zenvetra.action_file_transfer_send_complete".equals(action))
                && !"com.motorola.zenvetra.action_open_files_folder".equals(action)) {
            if ("com.motorola.zenvetra.action_file_transfer_receive_cancel".equals(action)) {
                String id = intent.getStringExtra("extra_request_file_transfer_request_id");
                FileExServiceHelper.getInstance(context.getApplicationContext()).stopDownloadFiles(id);
            } else if ("com.motorola.zenvetra.action_file_transfer_send_cancel".equals(action)) {
                String id = intent.getStringExtra("extra_request_file_transfer_request_id");
                String deviceId = intent.getStringExtra("extra_request_file_transfer_device_id");
                FileExServiceHelper.getInstance(context.getApplicationContext()).stopSendFiles(id, deviceId);
            } else if ("com.motorola.zenvetra.action_file_transfer_send_complete".equals(action)) {
                String id = intent.getStringExtra("extra_request_file_transfer_request_id");
                // The notification id is the request id's hashCode, the same key used when
                // dismissing progress notifications elsewhere, so the two must stay derived the
                // same way.
                FileTransferNotifier.getInstance(context).dismissSendFileProgress(id.hashCode());
            } else if ("com.motorola.zenvetra.action_file_transfer_receive_request".equals(action)) {
                // Only the lock-screen receive notification is dismissed here, while deny below
                // dismisses the regular receive notification.
                FileTransferNotifier.getInstance(context).dismissReceiveFileLockNotification();
                FileExServiceHelper.getInstance(context).remoteParams = null;
                FileExServiceHelper.getInstance(context).setDownloadStopped();
            } else if ("com.motorola.zenvetra.action_file_transfer_receive_deny".equals(action)) {
                FileExServiceHelper.getInstance(context).setDownloadStopped();
                FileExServiceHelper.getInstance(context).remoteParams = null;
                FileTransferNotifier.getInstance(context).dismissReceiveFileNotification();
            }

        }
    }
}
