/*
 * Builds and cancels the app's file-transfer notifications, all on one high-importance channel
 * "ReadyForClient" that the constructor creates. An incoming request is shown under fixed id 107
 * with custom views whose buttons broadcast actions back into the app package, and it also wakes
 * the screen. Send progress uses an id derived from the request id, so repeated calls update one
 * notification, switching from a progress bar with a close button to a done button at 100 percent.
 * The dismiss methods cancel by the same id scheme: 107, 116, request id plus 3003 for receive
 * progress, plus 3001 for send progress.
 */
package app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.files.FileTransferActionReceiver;
import com.motorola.zenvetra.files.FileTransferEmptyActivity;

import app.util.AppLog;

public class FileTransferNotifier {
    public volatile static FileTransferNotifier instance;
    /**
     * Gives each folder PendingIntent its own request code; extras are not part of intent
     * matching, so with one shared code FLAG_UPDATE_CURRENT would overwrite the extras of earlier
     * notifications.
     */
    public int requestCounter = 0;
    public Context context;
    public NotificationManager notificationManager;

    /**
     * Double-checked locking on the volatile field builds one notifier, bound to the first
     * caller's application context.
     */
    public static FileTransferNotifier getInstance(Context context) {
        if (instance == null) {
            synchronized (FileTransferNotifier.class) {
                if (instance == null) {
                    instance = new FileTransferNotifier(context);
                }
            }
        }
        return instance;
    }

    public FileTransferNotifier(Context context) {
        this.context = context.getApplicationContext();
        String description = this.context.getString(R.string.default_notification_channel_desc);
        notificationManager = (NotificationManager) this.context.getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Once a channel exists, creating it again with the same id leaves its importance and
        // sound as the user or first creation set them.
        NotificationChannel notificationChannel = new NotificationChannel("ReadyForClient",
                description, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void dismissReceiveFileLockNotification() {
        AppLog.debug("NotificationManager", "dismissReceiveFileLockNotification");
        // Id 116 is only cancelled here; this class never posts it.
        notificationManager.cancel(116);
    }

    public void dismissReceiveFileNotification() {
        AppLog.debug("NotificationManager", "dismissReceiveFileNotification");
        notificationManager.cancel(107);
    }

    public void dismissReceiveFileProgress(final int requestId) {
        // Receive progress ids are the int request id plus 3003, separate from the 3001 offset
        // used for sending.
        int notificationId = requestId + 3003;
        AppLog.debug("NotificationManager", "dismissReceiveFileProgress notificationId:" + notificationId);
        notificationManager.cancel(notificationId);
    }


    public void dismissSendFileProgress(final int requestId) {
        // showSendFileProgress derives its id from the hash of the string request id, so callers
        // must pass that hash here; request "7" hashes to 55, giving id 3056.
        int notificationId = requestId + 3001;
        AppLog.debug("NotificationManager", "dismissSendFileProgress notificationId:" + notificationId);
        notificationManager.cancel(notificationId);
    }


    /**
     * Builds one variant of the incoming-request layout; isWatch picks which accept button shows
     * and isReceiving shows or hides the button row.
     */
    public final RemoteViews createNotificationViews(int notificationId, String deviceName, boolean isWatch, boolean isReceiving) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.file_transfer_notification);
        // Names longer than 8 characters are shortened in the headline to the first and last 4
        // around "...": "LivingRoomTV" becomes "Livi...omTV"; the accept buttons use the full
        // name.
        String value = String.format(context.getResources().getString(R.string.msg_want_to_send_file),
                !TextUtils.isEmpty(deviceName) && deviceName.length() > 8
                ? deviceName.substring(0, 4) + "..." + deviceName.substring(deviceName.length() - 4)
                : deviceName);
        rv.setTextViewText(R.id.want_to_transfer_file, value);
        rv.setTextViewText(R.id.transfer_file_accept_button, String.format(context.getResources().getString(R.string.msg_accept_file_from), deviceName));
        rv.setTextViewText(R.id.transfer_file_accept_button_2, String.format(context.getResources().getString(R.string.msg_accept_file_from), deviceName));
        AppLog.debug("NotificationManager", "notificationId:" + notificationId);
        Intent singleTop = new Intent(context, FileTransferEmptyActivity.class);
        singleTop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares this one click
        // intent to FileTransferEmptyActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, singleTop, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.file_transfer_notification, pendingIntent);
        rv.setViewVisibility(R.id.transfer_file_accept_button_2, isWatch ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.transfer_file_accept_button, isWatch ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.buttons_layout, isReceiving ? View.VISIBLE : View.GONE);
        // The deny broadcast carries the notification id as extra_request_id and uses it as the
        // request code, so each notification id gets its own deny PendingIntent.
        Intent stop = new Intent("com.motorola.zenvetra.action_file_transfer_receive_deny")
                .setPackage(context.getPackageName())
                .putExtra("extra_request_id", notificationId);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                context, notificationId, stop, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.cancel_file_transfer, stopPendingIntent);
        return rv;
    }

    public final PendingIntent createFolderPendingIntent(String requestId, boolean openFile, String fileName) {
        AppLog.debug("NotificationManager", "requestId:" + requestId);
        Intent openFolderIntent = null;
        try {
            openFolderIntent = new Intent(context, Class.forName("com.motorola.zenvetra.files.EmptyFileFolderActivity"));
            openFolderIntent.setAction("com.motorola.zenvetra.action_open_files_folder");
            openFolderIntent.putExtra("request_id", requestId);
            openFolderIntent.putExtra("open_file", openFile);
            openFolderIntent.putExtra("file_name", fileName);
            openFolderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Pre-increment makes the first request code 1.
        return PendingIntent.getActivity(context, ++requestCounter, openFolderIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void showReceiveFileTransferNotification(String deviceName) {
        // A fixed id means a new incoming request replaces the one on screen, and
        // dismissReceiveFileNotification can cancel it without knowing the request.
        int notificationId = 107;
        AppLog.debug("NotificationManager", "showReceiveFileTransferNormalHUN notificationId:" + notificationId);
        // The collapsed view uses the non-watch accept button and the expanded view the watch one.
        RemoteViews rv = createNotificationViews(notificationId, deviceName, false, true);
        RemoteViews crv = createNotificationViews(notificationId, deviceName, true, true);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "ReadyForClient");
        nb.setSmallIcon(R.drawable.ic_file_download_white);
        nb.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        nb.setCustomContentView(rv);
        nb.setCustomBigContentView(crv);

        Intent dm = new Intent(context, FileTransferActionReceiver.class);
        dm.setAction("com.motorola.zenvetra.action_file_transfer_receive_request");
        // Swiping the notification away broadcasts the receive-request action to
        // FileTransferActionReceiver; FLAG_CANCEL_CURRENT replaces any earlier delete intent.
        PendingIntent ref = PendingIntent.getBroadcast(context, 0, dm,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nb.setDeleteIntent(ref);
        nb.setDefaults(Notification.DEFAULT_ALL);
        nb.setPriority(NotificationCompat.PRIORITY_MAX);
        nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Notification notification = nb.build();
        notificationManager.notify(notificationId, notification);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the request arrives, and ON_AFTER_RELEASE
        // keeps it lit a little after release.
        PowerManager.WakeLock wl =
                powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "screen_lock");
        wl.acquire(0);
    }

    public void showSendFileProgress(String filename, String requestId, String deviceId, long totalSize, long sentSize) {
        // The same string request id always yields the same id, so each call updates the
        // notification in place.
        int notificationId = requestId.hashCode() + 3001;
        AppLog.debug("NotificationManager", "showSendFileProgress notificationId:" + notificationId);
        // The value is truncated. For example, 2047 of 2048 gives 99, so Done appears only once
        // sentSize reaches totalSize. An empty send (totalSize 0) is done at once.
        int progress = totalSize == 0 ? 100 : (int) (sentSize * 100.0 / totalSize);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.file_transfer_progress_notification);
        String tv = String.format(context.getResources().getString(R.string.msg_send_files_progress_text), filename);
        rv.setTextViewText(R.id.want_to_transfer_file, tv);
        rv.setTextViewText(R.id.send_message, String.format(context.getResources().getString(R.string.msg_sending_file), filename));
        rv.setProgressBar(R.id.progress, 100, progress, false);
        Intent cancelIntent = new Intent("com.motorola.zenvetra.action_file_transfer_send_cancel");
        // The cancel and done intents share the request code but differ in action, so they stay
        // separate PendingIntents.
        PendingIntent cancelPending = PendingIntent.getBroadcast(
                context, notificationId, cancelIntent
                        .setPackage(context.getPackageName())
                        .putExtra("extra_request_id", notificationId)
                        .putExtra("extra_request_file_transfer_request_id", requestId)
                        .putExtra("extra_request_file_transfer_device_id", deviceId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.close, cancelPending);

        Intent doneIntent = new Intent("com.motorola.zenvetra.action_file_transfer_send_complete");
        PendingIntent donePending = PendingIntent.getBroadcast(
                context, notificationId, doneIntent
                        .setPackage(context.getPackageName())
                        .putExtra("extra_request_file_transfer_request_id", requestId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.done, donePending);

        // Below 100 the bar and close button show with done hidden; at 100 only the done button
        // shows.
        if (progress < 100) {
            rv.setViewVisibility(R.id.progress_container, View.VISIBLE);
            rv.setViewVisibility(R.id.close, View.VISIBLE);
            rv.setViewVisibility(R.id.done, View.INVISIBLE);
        } else {
            rv.setViewVisibility(R.id.progress_container, View.INVISIBLE);
            rv.setViewVisibility(R.id.close, View.INVISIBLE);
            rv.setViewVisibility(R.id.done, View.VISIBLE);
        }
        rv.setProgressBar(R.id.progress, 100, progress, false);

        Intent emptyActivityIntent = new Intent();
        PendingIntent emptyActivityPending = PendingIntent.getActivity(context, 0,
                emptyActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "ReadyForClient");
        nb.setSmallIcon(R.drawable.file_transfer_progress);
        nb.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        nb.setCustomContentView(rv);
        nb.setCustomBigContentView(rv);
        nb.setContentIntent(emptyActivityPending);
        // Updates after the first one do not sound or vibrate again, so frequent progress calls
        // alert only once.
        nb.setOnlyAlertOnce(true);
        nb.setDefaults(Notification.DEFAULT_ALL);
        nb.setPriority(NotificationCompat.PRIORITY_MAX);
        nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Notification notification = nb.build();
        notificationManager.notify(notificationId, notification);
    }
}
