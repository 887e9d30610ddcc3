/*
 * Runs one clipboard-sync conversation with a single remote device on its own handler thread.
 * Local clipboard changes arrive through onClipChanged and incoming JSON arrives as
 * MSG_DATA_RECEIVED. ClipboardHandler processes both one at a time, dispatching each received
 * payload as MSG_DATA_RECEIVED_BASE plus its message type. The two sides first agree on a protocol
 * version (nego, then confirm), and local notifies are dropped until they do. After that,
 * notifyPending and latestClipboard record which side owns the current clip: the owner answers a
 * pull by starting a file send, and FileSendCallback reports when that send is ready so the port
 * and fingerprint can be sent to the peer. Received text goes to the system clipboard; received
 * file lists raise a notification.
 */
package remote.clipboard;

import static com.motorola.readyforassist.clipboard.beans.ClipboardData.getClipboardDataFromWsDataStr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import api.Api;

import app.ble.broadcast.DeviceNameUtils;
import app.connectivity.MotoConnectivityManager;
import app.device.FileTransferNotifier;
import app.connect.service.RemoteClipboardManager;
import app.connect.service.ShowSessionLimitToast;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;

import com.google.gson.Gson;
import com.motorola.readyforassist.clipboard.beans.ClipboardData;
import com.motorola.readyforassist.clipboard.beans.ClipboardData.ClipboardDataClipboard;
import com.motorola.readyforassist.clipboard.beans.ClipboardData.ClipboardDataClose;
import com.motorola.readyforassist.clipboard.beans.ClipboardData.ClipboardDataConfirm;
import com.motorola.readyforassist.clipboard.beans.ClipboardData.ClipboardDataNego;
import com.motorola.readyforassist.clipboard.beans.ClipboardData.ClipboardDataPull;
import com.motorola.readyforassist.clipboard.beans.ClipboardData.ClipboardDataPullCancel;
import com.motorola.readyforassist.clipboard.beans.ClipboardData.ClipboardDataPullResponse;
import com.motorola.zenvetra.R;
import com.motorola.zenvetra.connectivity.bean.FileExData;
import com.motorola.zenvetra.connectivity.bean.WsData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Registered in the manager's clipListeners under its device id, so another session can push an
 * empty clip here when its own peer's clip becomes the active one.
 */
public class RemoteClipboardSession implements RemoteClipboardManager.ClipListener {
    static final String TAG = "R4A_RemoteClipboard";

    /**
     * Highest version this side speaks. The agreed version is the lower of this and the peer's
     * offer: a peer offering 3 settles on 2, and a peer offering 1 settles on 1.
     */
    public static final int PROTOCOL_VERSION = 2;
    public Context context;

    public String deviceId;
    /**
     * Zero means no version has been agreed yet. isNegotiated, the MSG_NEGO case and both nego
     * handlers all key off that value, so a peer offering 0 leaves the session unnegotiated.
     */
    public int negotiatedVersion = 0;
    // file transfer type used for clipboard files
    private final int FILE_TRANS_TYPE = 1;

    /**
     * Guards notifyPending and latestClipboard so the incoming-notify, pull and pull-request paths
     * see the two change together.
     */
    public Object clipboardLock = new Object();
    /**
     * True while latestClipboard is a clip this side announced, whose files the peer may pull.
     * False once it holds the peer's clip, whose files this side may pull.
     */
    public boolean notifyPending = true;
    /**
     * Starts as an empty clip so the pull paths can read its id and file count before any notify
     * has been seen.
     */
    public ClipboardDataClipboard latestClipboard = new ClipboardDataClipboard();

    /**
     * When non-null it is cast to RemoteClipboardManager in the notify and close handlers, so any
     * other implementation would fail there.
     */
    public ClipboardSyncListener listener;
    public Handler handler;
    /**
     * Maps a clip id to the data string supplied with MSG_PULL; the entry is recorded just before
     * the pull request goes to the peer.
     */
    public ConcurrentHashMap<Integer, String> pendingFiles = new ConcurrentHashMap<>();

    // negoVersion <= 0 means the remote side has not started negotiation
    public RemoteClipboardSession(Context context, String deviceId, int negoVersion) {
        // Keeps the application context rather than the caller's, since the session and its thread
        // outlive any single component.
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
        // Each session gets its own looper thread. Messages for different devices are handled
        // independently, while each device's messages stay in order.
        HandlerThread handlerThread = new HandlerThread("R4RemoteClipboard:" + deviceId);
        handlerThread.start();
        handler = new ClipboardHandler(handlerThread.getLooper());
        RemoteClipboardManager manager = RemoteClipboardManager.getInstance(context);
        // An empty id skips registration, so such a session never receives empty-clip broadcasts
        // from other sessions.
        if (!TextUtils.isEmpty(deviceId)) {
            manager.clipListeners.put(deviceId, this);
        }

        // A positive version means the peer opened negotiation, so this side adopts the lower
        // version now. It still replies with a confirm once the peer's nego message is handled.
        if (negoVersion > 0) {
            AppLog.d(TAG, "remote clipboard version: " + negoVersion);
            // remote is initiator, update version
            negotiatedVersion = Math.min(negoVersion, PROTOCOL_VERSION);
        } else {
            // remote device is not initiator
            handler.sendEmptyMessage(MSG_NEGO);
        }
    }

    /**
     * Only queues the clip. It is cached and sent on the handler thread, and dropped there if no
     * version has been agreed.
     */
    @Override
    public void onClipChanged(ClipboardDataClipboard clip) {
        handler.sendMessage(handler.obtainMessage(MSG_NOTIFY, clip));
    }

    public boolean isNegotiated() {
        return negotiatedVersion != 0;
    }

    private void handleNegoReceived(String clipData) {
        AppLog.d(TAG, "handleNegoReceived:" + clipData);

        // Parses the raw envelope string again, this time with the nego body class.
        ClipboardDataNego clip = getClipboardDataFromWsDataStr(clipData, ClipboardDataNego.class);

        if (clip == null) {
            AppLog.e(TAG, "failed to get nego data object from:" + clipData);
            return;
        }

        // Only the first negotiation sets the version. A repeated nego keeps the existing value
        // and gets the same confirm again.
        if (negotiatedVersion == 0) {
            // we are not initiator, update version
            negotiatedVersion = Math.min(clip.getVersion(), PROTOCOL_VERSION);
        }

        // The confirm always carries this side's resulting version, which the peer adopts if it
        // has none yet.
        sendData(TYPE_NEGO_CONFIRM, new ClipboardDataConfirm(negotiatedVersion));
        RemoteClipboardManager.getInstance(context).updateClipboardMap();
    }

    private void handleNegoConfirmReceived(String clipData) {
        ClipboardDataConfirm clip = getClipboardDataFromWsDataStr(clipData, ClipboardDataConfirm.class);

        if (clip == null) {
            AppLog.e(TAG, "failed to get confirm data object from:" + clipData);
            return;
        }

        // The initiator takes the version in the confirm exactly as sent, with no clamp to
        // PROTOCOL_VERSION.
        if (negotiatedVersion == 0) {
            // we are the initiator
            negotiatedVersion = clip.getVersion();
        }

        AppLog.i(TAG, "confirmed: " + negotiatedVersion);
        RemoteClipboardManager.getInstance(context).updateClipboardMap();
    }

    private void handleUpdateNotifyReceived(String clipData) {
        ClipboardDataClipboard clip = getClipboardDataFromWsDataStr(clipData,
                ClipboardDataClipboard.class);

        // Any incoming notify, even one that cannot be parsed, means the peer now owns the clip,
        // so this side's pending announcement is cleared first.
        synchronized (clipboardLock) {
            // reset
            notifyPending = false;

            if (clip == null) {
                AppLog.e(TAG, "failed to get notify data object from:" + clipData);
                // pending data is not available, treat as empty
                latestClipboard = new ClipboardDataClipboard();
                return;
            }

            AppLog.i(TAG, "handleUpdateNotifyReceived, clip: " + clip.getClipId());
            // A clip with no text is treated as a file clip. If files cannot be received, the peer
            // is told to cancel, latestClipboard keeps its previous value, and nothing is
            // forwarded to the manager.
            if (TextUtils.isEmpty(clip.getText())) {
                final boolean abort = receiveFilePreTasks();
                if (abort) {
                    // cancel the clipboard when its files cannot be received
                    sendData(TYPE_PULL_CANCEL, new ClipboardDataPullCancel(clip.getClipId()));
                    return;
                }
            }

            // cache clip locally
            latestClipboard = clip;
        }

        // Forwarding happens after clipboardLock is released; the manager's own lock protects its
        // active device and current clip.
        if (listener != null) {
            // forward to clipboard for processing
            RemoteClipboardManager manager = (RemoteClipboardManager) listener;
            synchronized (manager.lock) {
                // An empty clip from the device that is already active only clears the shared
                // clip, and other sessions are not told. An empty clip from any other device still
                // becomes the active clip and is broadcast.
                if (clip.isEmpty()) {
                    String activeDeviceId = manager.activeDeviceId;
                    if (deviceId != null && activeDeviceId != null && deviceId.equals(activeDeviceId)) {
                        manager.currentClip.clear();
                        return;
                    }
                }
                manager.activeDeviceId = deviceId;
                manager.currentClip = clip.clone();
            }
            // notify the other sessions with an empty clip
            ClipboardDataClipboard emptyClip = new ClipboardDataClipboard();
            // Every other registered session receives an empty clip through onClipChanged, and
            // each one sends it on as a notify to its own peer once negotiated.
            for (Map.Entry<String, RemoteClipboardManager.ClipListener> entry : manager.clipListeners.entrySet()) {
                if (!entry.getKey().equals(deviceId)) {
                    entry.getValue().onClipChanged(emptyClip);
                }
            }
            String text = clip.getText();
            if (!TextUtils.isEmpty(text)) {
                // Text longer than 100000 characters is cut to exactly 100000 before it reaches
                // the system clipboard, and a limit toast is posted on the manager's main handler.
                // For example, 150000 characters become 100000.
                if (text.length() > 100000) {
                    text = text.substring(0, 100000);
                    AppLog.w("R4A_Clipboard", "clipboard text is cut");
                    manager.mainHandler.post(new ShowSessionLimitToast(manager));
                }
                AppLog.w("R4A_Clipboard", "Get clipboard data, length: " + text.length());
                manager.clipboardManager.setPrimaryClip(ClipData.newPlainText("R4A_Clipboard", text));
                // Returning here means a clip with text never raises the files notification, even
                // if it also lists files.
                return;
            }
            if (clip.getFileCount() > 0) {
                // show the file received notification with a save action
                FileTransferNotifier notifier = FileTransferNotifier.getInstance(manager.appContext.getApplicationContext());
                // Cancelling and then re-posting under the same notification id replaces any
                // earlier files notification instead of adding another.
                notifier.notificationManager.cancel(3010);
                RemoteViews views = new RemoteViews(notifier.context.getPackageName(), R.layout.notification_clipboard_files);
                // The save button fires a package-scoped broadcast carrying type 1;
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that
                // already exists.
                PendingIntent saveIntent = PendingIntent.getBroadcast(notifier.context, 1,
                        new Intent("com.motorola.zenvetra.action_file_save")
                                .setPackage(notifier.context.getPackageName()).putExtra("type", 1),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                PendingIntent.getBroadcast(notifier.context, 0,
                        new Intent("com.motorola.readyforassist.action_file_share")
                                .setPackage(notifier.context.getPackageName()).putExtra("type", 1),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String title = notifier.context.getString(R.string.clipboard_files_title);
                String content = notifier.context.getString(R.string.clipboard_files_content);
                views.setViewVisibility(R.id.clipboard_files_save, View.VISIBLE);
                views.setTextViewText(R.id.clipboard_files_save, notifier.context.getString(R.string.clipboard_files_save));
                views.setOnClickPendingIntent(R.id.clipboard_files_save, saveIntent);
                views.setTextViewText(R.id.clipboard_files_title, title);
                views.setTextViewText(R.id.clipboard_files_content, content);
                // Uses the same channel that receiveFilePreTasks checks before it accepts files.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context, "ReadyForClient");
                builder.setSmallIcon(R.drawable.ic_clipboard_files);
                builder.setContentTitle(title);
                builder.setContentText(content);
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomContentView(views);
                builder.setAutoCancel(true);
                notifier.notificationManager.notify(3010, builder.build());
            }
        }
    }

    private void handlePullReceived(String clipData) {
        ClipboardDataPull clip = getClipboardDataFromWsDataStr(clipData, ClipboardDataPull.class);

        if (clip == null) {
            AppLog.e(TAG, "failed to get pull data object from:" + clipData);
            return;
        }

        synchronized (clipboardLock) {
            // A pull is served only while this side owns the announced clip and the requested id
            // matches it. A pull for an older clip, or arriving after the peer's notify, is logged
            // and ignored.
            if (notifyPending && clip.getClipId() == latestClipboard.getClipId()) {
                ClipboardDataClipboard.FileInfo[] fileList = latestClipboard.getFileList();
                int fileCount = fileList.length;

                if (fileCount <= 0) {
                    AppLog.e(TAG, "no file to send");
                    return;
                }

                // format: ["file1","file2","file3"]
                StringBuffer fileBuffer = new StringBuffer();
                // Builds a JSON array of quoted paths: paths a and b give ["a","b"], and a single
                // path gives ["a"]. The early return above keeps the list non-empty, so both
                // brackets are always written.
                for(int i = 0; i < fileList.length; i++){
                    if(i == 0){
                        fileBuffer.append("[");
                    }
                    fileBuffer.append(JSONObject.quote(fileList[i].getPath()));
                    if(i == fileList.length - 1){
                        fileBuffer.append("]");
                    }else{
                        fileBuffer.append(",");
                    }
                }

                // file transfer
                latestClipboard.clone();

                // The send starts asynchronously with the app cache directory as its local path.
                // FileSendCallback later posts MSG_READY_TO_SEND so the peer learns where to
                // download.
                String fileLocalPath = context.getCacheDir().toString();
                Api.fileTransfer_SendFilesJsonAsync(fileBuffer.toString(), fileLocalPath,
                        DeviceNameUtils.getOrCreateDeviceId64(context), null, new FileSendCallback(this), FILE_TRANS_TYPE, "");

            } else {
                AppLog.e(TAG, "invalid clip pull " + clip.getClipId()
                        + ", " + latestClipboard.getClipId() + ", " + notifyPending);
            }
        }
    }

    /**
     * Only checks that the response body parses; no session state changes.
     */
    private void handlePullRespReceived(String clipData) {
        ClipboardDataPullResponse clip = getClipboardDataFromWsDataStr(clipData, ClipboardDataPullResponse.class);

        if (clip == null) {
            AppLog.e(TAG, "failed to get response data object from:" + clipData);
            return;
        }
        // nothing more to do for now
    }

    /**
     * Only checks that the cancel body parses; no session state changes.
     */
    private void handlePullCancelReceived(String clipData) {
        ClipboardDataPullCancel clip = getClipboardDataFromWsDataStr(clipData, ClipboardDataPullCancel.class);

        if (clip == null) {
            AppLog.e(TAG, "failed to get cancel data object from:" + clipData);
            return;
        }
        // nothing more to do for now
    }

    private void handleClosed(String clipData) {
        ClipboardDataClose clip = getClipboardDataFromWsDataStr(clipData, ClipboardDataClose.class);

        if (clip == null) {
            AppLog.e(TAG, "failed to get data object from:" + clipData);
            return;
        }

        // Removes this device from the manager only when a listener is attached; otherwise the
        // session stays registered.
        if (listener != null) {
            RemoteClipboardManager manager = (RemoteClipboardManager) listener;
            AppLog.d("R4A_Clipboard", "onClipboardClosed: " + deviceId);
            manager.removeDevice(deviceId);
        }
    }

    // message ids handled on the session handler thread
    static final int MSG_DATA_RECEIVED = 1;
    static final int MSG_NEGO = 2;
    static final int MSG_NOTIFY = 3;
    static final int MSG_PULL = 4;
    static final int MSG_READY_TO_SEND = 5;
    /**
     * Received types 1 to 7 map to what values 7 to 13, which stay clear of the plain message ids
     * 1 to 5 above. The base must stay larger than every plain id.
     */
    static final int MSG_DATA_RECEIVED_BASE = 6; // received data types are handled as base + type

    // clipboard data types
    static final int TYPE_NEGO = 1;
    static final int TYPE_NEGO_CONFIRM = 2;
    static final int TYPE_NOTIFY = 3;
    static final int TYPE_PULL = 4;
    static final int TYPE_PULL_RESPONSE = 5;
    static final int TYPE_PULL_CANCEL = 6;
    static final int TYPE_CLOSE = 7;

    public class ClipboardHandler extends Handler {
        public ClipboardHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            AppLog.d(TAG, "handle message: " + msg.what);
            switch (msg.what) {
                case MSG_DATA_RECEIVED: {
                    String data = (String) msg.obj;
                    handleDataReceived(data);
                } break;

                case MSG_NEGO: {
                    // Skips sending if the peer's nego already set a version before this queued
                    // message ran.
                    if (negotiatedVersion == 0) {
                        AppLog.i(TAG,"nego: " + PROTOCOL_VERSION);
                        sendData(TYPE_NEGO, new ClipboardDataNego(PROTOCOL_VERSION));
                    }
                } break;

                case MSG_NOTIFY: {
                    ClipboardDataClipboard clip = (ClipboardDataClipboard) msg.obj;
                    // Local changes made before a version is agreed are dropped, not queued.
                    // Otherwise a copy is cached for a later pull, and the pending flag marks this
                    // side as the owner.
                    if (isNegotiated()) {
                        // cache clip for pull
                        latestClipboard = clip.clone();
                        // set pending flag
                        notifyPending = true;

                        sendData(TYPE_NOTIFY, clip);
                    }
                } break;

                case MSG_PULL: {
                    String data = (String) msg.obj;
                    synchronized (clipboardLock) {
                        // Pulling needs the peer's clip (notifyPending false) with at least one
                        // file. Otherwise break leaves the case and releases the lock without
                        // sending anything.
                        if (notifyPending || latestClipboard.getFileCount() <= 0) {
                            AppLog.e(TAG, "no file list to pull for clip: " + latestClipboard.getClipId());
                            break; // leave if no file list data record.
                        }
                        pendingFiles.put(latestClipboard.getClipId(), data);
                        sendData(TYPE_PULL, new ClipboardDataPull(latestClipboard.getClipId()));
                    }
                } break;

                case MSG_READY_TO_SEND: {
                    // Reads the port and fingerprint from the slots that FileSendCallback.onReady
                    // filled.
                    int port = msg.arg1;
                    String fp = (String) msg.obj;
                    AppLog.d(TAG, "MSG_READY_TO_SEND: port is " + port + ",FP:" + fp);

                    // The offer reuses FILE_TRANS_TYPE and carries this side's port and
                    // fingerprint to the peer.
                    WsData<FileExData> data = new WsData<>("1",
                            DeviceIdUtils.getDeviceId(context),
                            2,
                            new FileExData("1", FILE_TRANS_TYPE, port, 9, fp));

                    MotoConnectivityManager.createInstance(context).sendMessageToDevice(deviceId, data);
                } break;

                case (MSG_DATA_RECEIVED_BASE + TYPE_NEGO): {
                    String data = (String) msg.obj;
                    handleNegoReceived(data);
                } break;
                case (MSG_DATA_RECEIVED_BASE + TYPE_NEGO_CONFIRM): {
                    String data = (String) msg.obj;
                    handleNegoConfirmReceived(data);
                } break;
                case (MSG_DATA_RECEIVED_BASE + TYPE_NOTIFY): {
                    String data = (String) msg.obj;
                    handleUpdateNotifyReceived(data);
                } break;
                case (MSG_DATA_RECEIVED_BASE + TYPE_PULL): {
                    String data = (String) msg.obj;
                    handlePullReceived(data);
                } break;
                case (MSG_DATA_RECEIVED_BASE + TYPE_PULL_RESPONSE): {
                    String data = (String) msg.obj;
                    handlePullRespReceived(data);
                } break;
                case (MSG_DATA_RECEIVED_BASE + TYPE_PULL_CANCEL): {
                    String data = (String) msg.obj;
                    handlePullCancelReceived(data);
                } break;
                case (MSG_DATA_RECEIVED_BASE + TYPE_CLOSE): {
                    String data = (String) msg.obj;
                    handleClosed(data);
                } break;
            }
        }
    }

    /**
     * Parses the envelope only for its message id, then requeues the same raw string so the typed
     * handler parses it again with its own body class. For example, msgId 3 becomes what 9 and
     * reaches handleUpdateNotifyReceived.
     */
    private void handleDataReceived(String data) {
        // we only need to get the message type so use base class to get it
        WsData<ClipboardData> wsData = new Gson().fromJson(data, new ClipboardWsDataType().getType());
        ClipboardData clip = wsData.getData();
        if (clip == null) {
            AppLog.e(TAG, "failed to get clip object from:" + data);
            return;
        }
        int what = clip.getMsgId();
        handler.sendMessage(handler.obtainMessage(MSG_DATA_RECEIVED_BASE + what, data));
    }

    /**
     * Wraps any body with its type code in a ClipboardData, places that inside a WsData stamped
     * with this device's id, and sends it to the session's peer.
     */
    public final <T> void sendData(int type, T body) {
        ClipboardData clip = new ClipboardData<>(type, body);
        WsData<ClipboardData> data = new WsData<>("1",
                DeviceIdUtils.getDeviceId(context),
                9,
                clip);
        MotoConnectivityManager.createInstance(context).sendMessageToDevice(deviceId, data);
    }

    /**
     * Returns true to abort file reception when notifications are off, the channel is missing or
     * set to IMPORTANCE_NONE, or storage permissions are missing. Returns false when receiving may
     * go ahead.
     */
    private boolean receiveFilePreTasks() {
        // pre-transfer file check
        FileTransferNotifier notifier = FileTransferNotifier.getInstance(context);
        boolean notifyEnabled = false;
        if (notifier.notificationManager.areNotificationsEnabled()) {
            NotificationChannel notificationChannel = notifier.notificationManager.getNotificationChannel("ReadyForClient");
            notifyEnabled = notificationChannel != null
                    && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        if (!notifyEnabled) {
            AppLog.w(TAG, "File receive failed due to notifications are disabled.");
            return true;
        }

        boolean hasPermission = CommonUtils.hasRequiredPermissions(context);
        if (!hasPermission) {
            AppLog.w(TAG, "RFA has no storage permission to receive remote file.");
            return true;
        }

        return false;
    }
}
