/*
 * Keeps the process in the foreground while file transfers are active, showing one fixed
 * notification on a high-importance channel. Every start path re-posts that notification, and
 * onStartCommand registers transferListener with FileExServiceHelper, which onDestroy unregisters.
 * Most transfer callbacks call stopIfIdle. It drops foreground state once the helper reports no
 * connected tasks and no started download, and also sets the helper's enabled flag to false.
 */
package com.motorola.zenvetra.files;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.connect.service.FileExServiceHelper;
import app.filesend.ui.FileTransferStateListener;
import app.util.AppLog;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.beans.DeviceBean;

import java.util.Random;

public class FileTransferForegroundService extends Service {

    /**
     * Chosen at random once per process and shared by every instance. Repeated startForeground
     * calls therefore update the same notification rather than posting new ones.
     */
    public static final int notificationId = new Random().nextInt(Integer.MAX_VALUE);

    public FileTransferForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debug("FileTransferForegroundService","onBind()");
        // Binding is not supported, so any bindService attempt ends in this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        AppLog.debug("FileTransferForegroundService", "onCreate()");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        startForegroundNotification();
        AppLog.debug("FileTransferForegroundService", "onStart()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called again on every start command, not only in onCreate, so the
        // notification is re-shown after stopIfIdle has removed it.
        startForegroundNotification();
        FileExServiceHelper.getInstance(getApplicationContext()).addCallback(transferListener);
        stopIfIdle();
        // The restart policy is whatever the base Service returns for these arguments.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        FileExServiceHelper.getInstance(getApplicationContext()).removeCallback(transferListener);
        super.onDestroy();
    }

    public final void stopIfIdle() {
        int runningTask = FileExServiceHelper.getInstance(getBaseContext()).getConnectedCount();
        AppLog.debug("FileTransferForegroundService", "checkIfStopService() runningTask " + runningTask);
        boolean isDownloadFromPc=FileExServiceHelper.getInstance(getBaseContext()).isDownloadStarted();
        AppLog.debug("FileTransferForegroundService", "checkIfStopService() isDownloadFromPc " + isDownloadFromPc);
        // Both conditions must hold. With 1 connected task, or with 0 tasks but a started
        // download, the service stays in the foreground.
        if (runningTask == 0 && !isDownloadFromPc) {
            FileExServiceHelper.getInstance(getApplicationContext()).enabled = false;
            // stopForeground(true) removes the notification and foreground status, but the service
            // itself keeps running until it is stopped elsewhere.
            stopForeground(true);
        }
    }

    public final void startForegroundNotification() {
        // Creating a channel with an existing id does not duplicate it, so calling this on every
        // start is harmless.
        NotificationChannel notificationChannel = new NotificationChannel("ReadyForClient_file_transfer",
                getString(R.string.notification_file_transfer_channel_name),
                android.app.NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ReadyForClient_file_transfer");
        builder.setContentTitle(this.getString(R.string.notification_file_transfer_service_title));
        builder.setContentText(this.getString(R.string.notification_file_transfer_service_message));
        builder.setSmallIcon(R.drawable.ic_notif_appicon);
        Notification notification = builder.build();
        startForeground(notificationId, notification);
        AppLog.debug("FileTransferForegroundService", "serviceid :" + notificationId);
    }

    /**
     * Progress, completion, pause, error and failure events re-check idleness. Cancellation and
     * the list or size updates do nothing.
     */
    public FileTransferStateListener transferListener = new FileTransferStateListener() {
        @Override
        public void onFileListProgress(DeviceBean deviceBean, String requestId, int type, long totalSize, long completedSize) {

        }

        @Override
        public void onFileSizeUpdate(DeviceBean deviceBean, String requestId, int type, long totalSize, long completedSize) {

        }

        @Override
        public void onFileSendProgress(DeviceBean deviceBean, String requestId, int progress, long fileSize) {
            stopIfIdle();
        }

        @Override
        public void onFileSendComplete(DeviceBean deviceBean, String requestId, int progress, long fileSize) {
            stopIfIdle();
        }

        @Override
        public void onTransferError(DeviceBean deviceBean, String requestId, int error, int errorCode, String message) {
            stopIfIdle();
        }

        @Override
        public void onTransferPaused(DeviceBean deviceBean, String requestId, int progress, long fileSize) {
            stopIfIdle();
        }

        @Override
        public void onFileReceiveProgress(DeviceBean deviceBean, String requestId, int progress, long fileSize) {
            stopIfIdle();
        }

        @Override
        public void onTransferCancelled(DeviceBean deviceBean, String requestId, final long completedBytes) {

        }

        @Override
        public void onTransferFailed(DeviceBean deviceBean, String requestId, final int error, final int errorCode,
                                     String message) {
            stopIfIdle();
        }
    };
}
