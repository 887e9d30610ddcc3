/*
 * Runs the FileEx side (service id 2) of a device link: it parses FileEx WebSocket messages,
 * starts and answers incoming downloads, sends clipboard text to peers, and keeps the transfer
 * notifications and view-model caches current. Every path reads state held by the one instance
 * from getInstance: downloadState moves between not started, downloading and stopped, and
 * remoteParams holds the request still awaiting the user's answer. An incoming cmd 2 message
 * starts downloadFromRemote on a new thread. Its FileExCallbacks asks the user in onRequest, then
 * drives progress, completion or failure. Two main-looper handlers set the time limits: one stops
 * a download after 60 s without progress, the other reports a text send that got no reply within
 * 15 s.
 */
package app.connect.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.Api;
import api.FileTransferCallback;

import app.connectivity.MotoConnectivityManager;
import app.connectivity.NoOpDeviceListener;
import remote.clipboard.ClipboardEventListener;
import app.filesend.ui.FileTransferStateListener;
import app.filesend.ui.SendTextResultListener;
import app.filesend.ui.SendFilesStateCacheViewModel;
import app.filesend.ui.SendTextStateViewModel;
import app.device.DeviceRegistry;
import app.device.FileTransferNotifier;
import app.ble.broadcast.DeviceNameUtils;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;
import app.remote.decoder.DeviceUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.motorola.bleservice.device.advertise.ScreenStatusChangeReceiver;
import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.R;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.bean.FileExData;
import com.motorola.zenvetra.connectivity.bean.FileExRemote2TabletParamsData;
import com.motorola.zenvetra.connectivity.bean.FileItem;
import com.motorola.zenvetra.connectivity.bean.WsData;
import com.motorola.zenvetra.files.FileTransferForegroundService;
import com.motorola.zenvetra.files.FileTransferNotifyUnpairDialogActivity;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.java_websocket.WebSocket;

/**
 * Handles FileEx messages from connected devices, file downloads from remote
 * devices and the related notifications.
 */
public class FileExServiceHelper extends TransferHelperBase {
    /**
     * Single shared instance, created lazily by getInstance. screenListener looks it up again
     * through getInstance.
     */
    public static FileExServiceHelper instance;
    public final Context context;
    /**
     * Transfer listeners. The copy-on-write list lets the loops in abortDownload, onSendFinished
     * and FileExCallbacks iterate a snapshot while other threads add or remove listeners.
     */
    public List<FileTransferStateListener> callbacks = new CopyOnWriteArrayList<>();
    public SendTextStateViewModel sendViewModel;
    public SendTextResultListener sendFilesListener;
    /**
     * Target device, port and fingerprint of the last connectFileEx call. webSocketListener and
     * the cmd 0 branch of onWsMessage send the port and fingerprint once a socket to that device
     * exists.
     */
    public DeviceBean currentDevice;
    public int port;
    public String fingerprint;
    /**
     * Shared by all downloads: only STATUS_ON_DOWNLOADING makes isDownloadStarted true. onRequest
     * resets it to STATUS_NOT_START and waits for it to change, and onComplete resets it for
     * feature 0.
     */
    public int downloadState = STATUS_NOT_START;
    public List<String> requestIds = new ArrayList<>();
    /**
     * Display name per requestId, stored only for single-file requests in onRequest. onComplete
     * checks whether a name is present to choose between the request's own done view and the
     * generic completion notification.
     */
    public HashMap<String, String> fileNames = new HashMap<>();
    public boolean enabled = false;
    /**
     * Listeners keyed by the serviceId field inside a cmd 2 message. A registered listener takes
     * the request instead of the built-in download path.
     */
    public ConcurrentHashMap<Integer, ClipboardEventListener> serviceListeners = new ConcurrentHashMap<>();
    /**
     * Request waiting for the user's answer, stored by onRequest after it prompts. screenListener
     * shows its notification again on screen state 2, and rejectDownload or a refused wait set it
     * back to null.
     */
    public FileExRemote2TabletParamsData remoteParams;
    /**
     * Names of the files in each accepted request, written in onRequest and read by onComplete to
     * send media-scan broadcasts.
     */
    public HashMap<String, List<FileItem>> requestFiles = new HashMap<>();
    public List<DeviceBean> connectedDevices = java.util.Collections.synchronizedList(new ArrayList<>());
    public ConcurrentHashMap<String, PendingConnection> pendingConnections = new ConcurrentHashMap<>();
    /**
     * Holds one text at a time: sendTextToDevice overwrites it, and sendPendingText sends whatever
     * it holds when called.
     */
    public String pendingText = "";
    /**
     * Main-looper handler whose what-0 messages carry a requestId and stop that download once they
     * fire.
     */
    public Handler receiveTimeoutHandler;
    /**
     * Main-looper handler for the 15 s text-send limit. Each message's what is the target device
     * id's hash code and its obj is the device.
     */
    public Handler requestHandler;
    /**
     * Devices awaiting a text reply, keyed by device id hash code. This is the same int that
     * sendPendingText writes as requestId and that the cmd 5 branch parses back.
     */
    public ConcurrentHashMap<Integer, DeviceBean> pendingDevices = new ConcurrentHashMap<>();

    /**
     * Per-device send-file state cache. getConnectedCount locks on it, and onSendFinished writes
     * the final state.
     */
    public SendFilesStateCacheViewModel sendFilesCache;

    /**
     * context2 is set by the base constructor and must be the GlobalApp instance, because both
     * view models are taken from the application's store.
     */
    public FileExServiceHelper(Context context) {
        super(context);
        this.context = context;
        // obtain the view model from the application's view model store
        GlobalApp app = (GlobalApp) this.context2;
        sendFilesCache = new ViewModelProvider(app, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
                .get(SendFilesStateCacheViewModel.class);
        // screenListener is already non-null here, because instance field initializers run before
        // the constructor body.
        ScreenStatusChangeReceiver ssReceiver = new ScreenStatusChangeReceiver(this.context2, screenListener);
        ssReceiver.register(this.context2);
        // Both handlers use the main looper, so their handleMessage runs on the main thread
        // whatever thread posted the message.
        receiveTimeoutHandler = new ProgressTimeoutHandler(Looper.getMainLooper());
        GlobalApp textApp = (GlobalApp) this.context2;
        sendViewModel = new ViewModelProvider(textApp, ViewModelProvider.AndroidViewModelFactory.getInstance(textApp))
                .get(SendTextStateViewModel.class);
        requestHandler = new DeviceMessageHandler(Looper.getMainLooper());
    }

    /**
     * Saved target of a FileEx connection, retried by onGattResponse when cmd 4 arrives for the
     * same device id.
     */
    public class PendingConnection {
        public DeviceBean device;
        public int port;
        public String fingerprint;

        public PendingConnection(DeviceBean device, int port, String fingerprint) {
            this.device = device;
            this.port = port;
            this.fingerprint = fingerprint;
        }
    }

    private static final String FILE_EX_TAG = "FileExServiceHelper";

    /**
     * Values of downloadState. isDownloadStarted tests only for STATUS_ON_DOWNLOADING, so both
     * other values count as not downloading.
     */
    private static final int STATUS_NOT_START = 0;

    private static final int STATUS_ON_DOWNLOADING = 1;

    private static final int STATUS_STOP_DOWNLOADING = 2;

    /**
     * 60000 ms, which RECEIVE_FILE_TIME_OUT_MILLIS reuses as the no-progress limit.
     */
    private static final int REQUEST_TIME_OUT_MILLIS = 60 * 1000;

    private static final int RECEIVE_FILE_TIME_OUT_MILLIS = REQUEST_TIME_OUT_MILLIS;

    /**
     * stopDownloadFiles passes these to abortDownload, so listeners get error 1, code 3 and the
     * description "stop".
     */
    private static final int REQUEST_OVERTIME_CODE = 1;

    private static final int REQUEST_TIME_OUT_CODE = 3;

    private static final String REQUEST_TIMEOUT_DESC = "stop";

    /**
     * Null unless onRequest parsed a single-file request with this requestId.
     */
    public String getFileName(String requestId) {
        return fileNames.get(requestId);
    }

    /**
     * Any value other than STATUS_NOT_START ends the wait loop in onRequest, so calling this while
     * a request is pending makes that request refuse.
     */
    public void setDownloadStopped() {
        AppLog.info(FILE_EX_TAG, "stopDownload");
        downloadState = STATUS_STOP_DOWNLOADING;
    }

    /**
     * Refuses the pending incoming transfer, as the deny action of the request notification does.
     */
    public void rejectDownload() {
        // Setting the stopped state first makes a waiting onRequest leave its loop and take its
        // refusal path, which also clears the request notifications.
        setDownloadStopped();
        remoteParams = null;
        FileTransferNotifier.getInstance(context).dismissReceiveFileNotification();
    }

    /**
     * Cancels the download through Api and reports it to listeners as a stop. removeReceiveTimeout
     * then drops every pending receive limit, because all of them share what 0.
     */
    public void stopDownloadFiles(String requestId) {
        Api.fileTransfer_StopDownloadEx(requestId);
        AppLog.debug(FILE_EX_TAG, "stopDownloadFiles: requestId: " + requestId);
        abortDownload(requestId, REQUEST_OVERTIME_CODE, REQUEST_TIME_OUT_CODE, REQUEST_TIMEOUT_DESC);
        removeReceiveTimeout(this);
    }

    /**
     * Cancels a send and records it as failed with code 501, which onSendFinished maps to cache
     * state 7. The DeviceBean built here carries only the device id.
     */
    public void stopSendFiles(String requestId, String deviceId) {
        Api.fileTransfer_StopSendFiles(requestId);
        AppLog.debug(FILE_EX_TAG, "stopSendFiles: requestId: " + requestId + " ,deviceId " + deviceId);
        DeviceBean deviceBean = new DeviceBean(new ReadyForDevice());
        deviceBean.setDeviceId(deviceId);
        onSendFinished(requestId, 0, 501, REQUEST_TIMEOUT_DESC, deviceBean);
    }

    /**
     * Only service 2 replies act. cmd -1, 2 and 3 are ignored, and cmd 0 opens a FileEx connection
     * with port -1 and no fingerprint. cmd 4 retries a saved connection only when one exists for
     * that device id.
     */
    @Override
    public void onGattResponse(DeviceBean device, int cmd, int error, String message) {
        if (device.getServiceId() != 2) {
            AppLog.debug(FILE_EX_TAG, "onGattResponse, not FileEx");
            return;
        }
        if (cmd == -1 || cmd == 3 || cmd == 2) {
            return;
        }
        if (cmd == 0) {
            connectFileEx(device, -1, null);
        } else if (cmd == 4 && pendingConnections.containsKey(device.getDeviceId())) {
            AppLog.debug(FILE_EX_TAG, "retry connectFileEx, deviceId : " + device.getDeviceId());
            connectFileEx(pendingConnections.get(device.getDeviceId()).device, pendingConnections.get(device.getDeviceId()).port, pendingConnections.get(device.getDeviceId()).fingerprint);
            // Removing the entry after the retry makes a later cmd 4 for the same device a no-op
            // until a new entry is saved.
            removePendingConnection(device);
        }
    }

    @Override
    public int getServiceId() {
        return 2;
    }

    /**
     * connectFileEx registers this on service 0 when the device has no open socket. A message from
     * the target device, matched by id ignoring case or by CommonUtils.isSameDevice on its real
     * id, sends the stored port and fingerprint and unregisters the listener. Messages from other
     * devices leave it registered.
     */
    public MotoConnectivityManager.ConnectivityListener webSocketListener =
            new NoOpDeviceListener() {
                @Override
                public void onWsMessage(DeviceBean device, WebSocket webSocket, String msg) {
                    AppLog.debug(FILE_EX_TAG, "onWebSocketMessage send file  , msg = " + msg);
                    if (currentDevice != null && currentDevice.getDeviceId() != null) {
                        if (currentDevice.getDeviceId().equalsIgnoreCase(device.getDeviceId()) || CommonUtils.isSameDevice(currentDevice.getDeviceId(), device.getRealDeviceId())) {
                            AppLog.debug(FILE_EX_TAG, "onWebSocketMessage send file startFileExConnectViaWs");
                            startFileExConnectViaWs(webSocket, port, fingerprint);
                            // once the listener has been called we remove it here
                            MotoConnectivityManager.getInstance().removeListener(
                                    0, webSocketListener);
                        }
                    }
                }
            };

    /**
     * sendTextToDevice registers this when the device has no open socket. It does not compare
     * device ids, so the first service 0 message sends pendingText to that message's device and
     * removes the listener.
     */
    public MotoConnectivityManager.ConnectivityListener sendTextListener =
            new MotoConnectivityManager.ConnectivityListener() {
                @Override
                public void onWsMessage(DeviceBean device, WebSocket webSocket, String msg) {
                    AppLog.debug(FILE_EX_TAG, "onWebSocketMessage send text  , msg = " + msg);
                    sendPendingText(device, webSocket);
                    MotoConnectivityManager.getInstance().removeListener(
                            0, sendTextListener);
                }

                @Override
                public void onDeviceUnpaired(String first, String second) {
                }

                @Override
                public void onWsConnected(DeviceBean device, WebSocket webSocket, boolean flag) {
                }

                @Override
                public void onGattResponse(DeviceBean device, int type, int error, String message) {
                }

                @Override
                public void onWsDisconnected(DeviceBean device, WebSocket webSocket) {
                }

                @Override
                public void onDeviceChanged(DeviceBean device) {
                }
            };

    /**
     * Parses msg with Gson as WsData<FileExData>. Anything that parses to null, has no data, or
     * names a service other than 2 is only logged.
     */
    @Override
    public void onWsMessage(DeviceBean device, WebSocket webSocket, String msg) {
        Type type = new TypeToken<WsData<FileExData>>() {
        }.getType();
        Gson gson = new Gson();
        WsData<FileExData> wsData = gson.fromJson(msg, type);
        if (wsData != null && wsData.getData() != null && wsData.getServiceId() == 2) {
            FileExData fileExData = wsData.getData();
            // A cmd 0 that names a device gets an immediate reply with the port and fingerprint
            // stored by connectFileEx. A cmd 0 without a device reaches the switch, which only
            // logs it.
            if (fileExData.getDevice() != null && fileExData.getCmd() == 0) {
                startFileExConnectViaWs(webSocket, port, fingerprint);
            } else {
                // The peer address comes from the socket and replaces any ip in the message before
                // ip, port and fingerprint are copied for the download.
                fileExData.setIp(webSocket.getRemoteSocketAddress().getHostName());
                String deviceId = wsData.getDeviceId();
                String ip = fileExData.getIp();
                int port = fileExData.getPort();
                String fp = fileExData.getFingerprint();
                switch (fileExData.getCmd()) {
                    case 0:
                        AppLog.debug(FILE_EX_TAG, "FILE_EX_CMD_TRIGGER");
                        break;
                    case 2:
                        AppLog.debug(FILE_EX_TAG, "FILE_EX_CMD_RECEIVE: serviceId = " + fileExData.getServiceId());
                        int serviceId = fileExData.getServiceId();
                        // A listener registered for the message's serviceId takes the transfer,
                        // and the built-in download is skipped.
                        if (serviceListeners.containsKey(serviceId)) {
                            serviceId = fileExData.getServiceId();
                            ClipboardEventListener serviceListener = serviceListeners.get(serviceId);
                            if (null != serviceListener) {
                                serviceListener.onTransferEvent(deviceId, ip, port, fp);
                            } else {
                                AppLog.error(FILE_EX_TAG, "failed to find listener for service " + serviceId);
                            }
                        } else {
                            // The request is refused only when the sender is unpaired and file
                            // transfer is also off; either one lets it through. The refusal
                            // replies with cmd 6 and error 312 on the request's port.
                            if (!CommonUtils.isDevicePaired(context, deviceId) && !CommonUtils.isFileTransferEnabled(context)) {
                                AppLog.debug(FILE_EX_TAG, "handlerRemoteMsg, not paired, can not download file from other devices!");
                                WsData<FileExData> wsDataReceive = new WsData<>("1", DeviceIdUtils.getDeviceId(context), 2, new FileExData("1", 6, port, 2, 312));
                                MotoConnectivityManager.createInstance(context).sendMessageToDevice(deviceId, wsDataReceive);
                            } else if(!fileExData.getAutoDownload()){
                                AppLog.info(FILE_EX_TAG, "isDownloadStart() " + isDownloadStarted());
                                if (!isDownloadStarted()) {
                                    String peerName = null;
                                    if (fileExData.getDevice() != null) {
                                        peerName = fileExData.getDevice().getDeviceName();
                                    }
                                    // Falls back to the registry's name for deviceId when the
                                    // message names no device. peerName stays null if neither
                                    // source has one.
                                    if (peerName == null) {
                                        ReadyForDevice deviceBean = DeviceRegistry.getInstance(context).devices.get(deviceId);
                                        if (deviceBean != null) peerName = deviceBean.getDeviceName();
                                    }
                                    // Runs the download call on its own thread rather than on the
                                    // one delivering WebSocket messages.
                                    new Thread(new DownloadToDefaultTask(this, peerName, ip, port, fp)).start();
                                }
                            } else {
                                // Auto-download requests skip the isDownloadStarted check and
                                // always start another download.
                                String peerName = null;
                                if (fileExData.getDevice() != null) {
                                    peerName = fileExData.getDevice().getDeviceName();
                                }
                                if (peerName == null) {
                                    ReadyForDevice deviceBean = DeviceRegistry.getInstance(context).devices.get(deviceId);
                                    if (deviceBean != null) peerName = deviceBean.getDeviceName();
                                }
                                new Thread(new AutoDownloadToDefaultTask(this, peerName, ip, port, fp)).start();
                            }
                        }
                        break;
                    case 3:
                        AppLog.debug(FILE_EX_TAG, "FILE_EX_CMD_RECEIVE_ERROR_FROM_REMOTE: " + fileExData.getErrorCode());
                        // 312 is the same error code sent in the refusal above. On receiving it,
                        // the send is cancelled with the id from getOrCreateDeviceId64 and the
                        // unpair dialog starts in a new task, as starting an activity from outside
                        // an activity requires.
                        if (fileExData.getErrorCode() == 312) {
                            stopSendFiles(DeviceNameUtils.getOrCreateDeviceId64(this.context), deviceId);
                            Intent intent = new Intent(context, FileTransferNotifyUnpairDialogActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;
                    case 4:
                        // transfer clipboard text
                        AppLog.debug(FILE_EX_TAG, "FILE_EX_CMD_TEXT_REQUEST: " + fileExData.getText());
                        // The cmd 5 acknowledgement goes out before the text is applied, so the
                        // sender's 15 s limit is cleared even when the text is empty.
                        FileExData fileExDataT = new FileExData("1", 5, port, 2);
                        WsData<FileExData> wsDataT = new WsData<>("1", DeviceIdUtils.getDeviceId(context), 2, fileExDataT);
                        MotoConnectivityManager.createInstance(context).sendMessageToDevice(deviceId, wsDataT);
                        RemoteClipboardManager remoteClipboard = RemoteClipboardManager.getInstance(context);
                        String text = fileExData.getText();
                        String tag = "R4A_Clipboard";
                        if (!TextUtils.isEmpty(text)) {
                            // Text over 100000 chars is cut to its first 100000, and the warning
                            // is posted to the clipboard manager's handler rather than shown from
                            // this thread.
                            if (text.length() > 100000) {
                                text = text.substring(0, 100000);
                                AppLog.warn(tag, "Peer shared text is cut");
                                remoteClipboard.handler.post(new ShowSessionLimitWarning(remoteClipboard));
                            }
                            // The clipboard manager's own copy is replaced before the system
                            // clipboard, so both hold the same possibly shortened text.
                            remoteClipboard.currentClip.clear();
                            remoteClipboard.currentClip.setText(text);
                            ClipData clipData = ClipData.newPlainText(tag, text);
                            remoteClipboard.clipboardManager.setPrimaryClip(clipData);
                        }
                        break;
                    case 5:
                        AppLog.debug(FILE_EX_TAG, "FILE_EX_CMD_RECEIVE_TEXT_SUCCESS : " + fileExData.toString());
                        // requestId is the decimal int that sendPendingText wrote: a hash of
                        // -12345 arrives as "-12345", and parseInt gives back the key used by
                        // pendingDevices and requestHandler. Text that is not an int makes
                        // parseInt throw.
                        String requestId = fileExData.getRequestId();
                        String curDeviceId = deviceId;
                        // When the pending device is found, its id replaces the socket's deviceId
                        // as the key for the toast name and the cache removal.
                        if (!TextUtils.isEmpty(requestId) && pendingDevices.size() > 0) {
                            DeviceBean pendDevice = pendingDevices.remove(Integer.parseInt(requestId));
                            if (pendDevice != null) {
                                curDeviceId = pendDevice.getDeviceId();
                            }
                        }
                        if (sendFilesListener != null) {
                            ReadyForDevice sendingDevice = sendViewModel.getCache(curDeviceId);
                            sendFilesListener.showSendFileSuccessToast(
                                    sendingDevice != null ? sendingDevice.getDeviceName()
                                            : "");
                        }
                        // Cancels the 15 s failure report. Without a requestId, the socket's
                        // device id hash is used instead, and with neither id the method returns
                        // and leaves the cache unchanged.
                        if (!TextUtils.isEmpty(requestId)) {
                            requestHandler.removeMessages(Integer.parseInt(requestId));
                        } else {
                            if (TextUtils.isEmpty(deviceId)) {
                                return;
                            }
                            requestHandler.removeMessages(deviceId.hashCode());
                        }
                        AppLog.debug(FILE_EX_TAG, "curDeviceId is : " + curDeviceId);
                        sendViewModel.removeCache(curDeviceId);
                        break;
                }
            }
        } else {
            AppLog.debug(FILE_EX_TAG, "onMessage, FileEx error: " + msg);
        }
    }

    /**
     * Double-checked creation under the class lock. The context from the first call is the one
     * kept, and later arguments are ignored.
     */
    public static FileExServiceHelper getInstance(Context cxt) {
        if (instance == null) {
            synchronized (FileExServiceHelper.class) {
                if (instance == null) {
                    instance = new FileExServiceHelper(cxt);
                }
            }
        }
        return instance;
    }

    /**
     * Static, so callers outside the helper can store a device's progress in sendFilesCache. The
     * last cache argument is always null here.
     */
    public static void updateTransferState(FileExServiceHelper fexHelper, DeviceBean device, String requestId, int state, long completedSize, long totalSize) {
        fexHelper.sendFilesCache.saveCache(device.getDeviceId(), requestId, state, completedSize, totalSize, null);
    }

    /**
     * Downloads into CommonUtils.getDownloadDir with feature 0, which makes onRequest prompt the
     * user before accepting.
     */
    public void downloadToDefault(String peerName, String ip, int port, String fp) {
        downloadFromRemote(peerName, ip, port, fp, CommonUtils.getDownloadDir(context), 0);
    }

    /**
     * Creates the destination folder if it is missing, then starts the download through Api. Every
     * later event arrives on the new FileExCallbacks, which keeps these arguments for onRequest
     * and the notifications.
     */
    public void downloadFromRemote(String peerName, String ip, int port, String fp, String folderName, int feature) {
        FileTransferCallback callback = new FileExCallbacks(peerName, ip, port, fp, folderName, feature);
        AppLog.debug(FILE_EX_TAG, "downloadFromRemote: Ip:" + ip + ", port:" + port);
        File file = new File(folderName);
        if (!file.exists()) {
            file.mkdirs();
        }
        Api.fileTransfer_DownloadEx(folderName, ip, fp, "", port, callback);
    }

    /**
     * Counts cached send-file devices in state 2, 3 or 4. For example, states {2, 5, 4} give 2,
     * and a null or empty map gives 0.
     */
    public int getConnectedCount() {
        int cnt = 0;
        synchronized (sendFilesCache) {
            ConcurrentHashMap<String, DeviceBean> map = sendFilesCache.deviceCache.getValue();
            if (map != null && map.size() != 0) {
                for (Map.Entry<String, DeviceBean> bean : map.entrySet()) {
                    if (
                            (bean.getValue().getState() == 3)
                            ||
                            (bean.getValue().getState() == 2)
                            ||
                            (bean.getValue().getState() == 4)
                    ) {
                        cnt++;
                    }
                }
            }
        }

        return cnt;
    }

    public boolean isDownloadStarted() {
        boolean isDownloadStarted = downloadState == STATUS_ON_DOWNLOADING;
        AppLog.info(FILE_EX_TAG, "isDownloadStart() :" + isDownloadStarted);
        return isDownloadStarted;
    }

    /**
     * Null and duplicate listeners are refused with a log line, and adds lock on the class object.
     */
    public void addCallback(FileTransferStateListener cb) {
        AppLog.debug(FILE_EX_TAG, "addCallback:" + cb);
        if (cb != null && !callbacks.contains(cb)) {
            synchronized (FileExServiceHelper.class) {
                callbacks.add(cb);
            }
        } else {
            AppLog.debug(FILE_EX_TAG, "addCallback - null or already added");
        }
    }

    public void removeCallback(FileTransferStateListener cb) {
        AppLog.debug(FILE_EX_TAG, "removeCallback:" + cb);
        if (cb == null) {
            return;
        }
        synchronized (FileExServiceHelper.class) {
            callbacks.remove(cb);
        }
    }

    /**
     * No-op when the device id has no saved connection.
     */
    public final void removePendingConnection(DeviceBean device) {
        if (pendingConnections.containsKey(device.getDeviceId())) {
            pendingConnections.remove(device.getDeviceId());
        }
    }

    /**
     * The target is stored first because webSocketListener and the cmd 0 path read these fields
     * later. With an open socket the connect info goes out at once; otherwise the listener waits
     * on service 0 while a BLE connect starts.
     */
    public final void connectFileEx(DeviceBean device, int port, String fp) {
        this.port = port;
        this.fingerprint = fp;
        this.currentDevice = device;
        WebSocket webSocket = connectionManager.getValidWebSocket(device.getDeviceId());
        if (webSocket != null) {
            startFileExConnectViaWs(webSocket, port, fp);
        } else {
            MotoConnectivityManager.getInstance().addListener(
                    0, webSocketListener);
            connectionManager.startFileExConnectViaBle(device, port);
        }
    }

    /**
     * Dismisses the notification with id requestId.hashCode(), marks the state stopped, and
     * reports the error to every listener with a null device.
     */
    public final void abortDownload(String requestId, int error, int errorCode, String errorMessage) {
        FileTransferNotifier notifier =
                FileTransferNotifier.getInstance(context);

        int notificationId = requestId.hashCode();
        notifier.dismissReceiveFileProgress(notificationId);
        setDownloadStopped();
        for (FileTransferStateListener cb : callbacks) {
            cb.onTransferError(null, requestId, error, errorCode, errorMessage);
        }
    }

    /**
     * Error codes 2, 3 and 501 store cache state 7, and any other code stores state 5; for
     * example, stopSendFiles' 501 gives 7. The entry is saved with an empty request id and zero
     * sizes. Listeners are then told, the notification is dismissed, and expired-file cleanup runs
     * on a new thread.
     */
    public final void onSendFinished(String requestId, int error, int errorCode, String errorMessage, DeviceBean device) {
        sendFilesCache.saveCache(device.getDeviceId(), "",
                errorCode != 2
                        && errorCode != 3
                        && errorCode != 501 ? 5 : 7,
                0L, 0L, null);
        for (FileTransferStateListener cb : callbacks) {
            cb.onTransferFailed(device, requestId, error, errorCode, errorMessage);
        }
        FileTransferNotifier notifier =
                FileTransferNotifier.getInstance(context2);
        int notificationId = requestId.hashCode();
        notifier.dismissSendFileProgress(notificationId);
        String deviceId = device.getDeviceId();
        AppLog.info(FILE_EX_TAG, "removeExpireFiles");
        new Thread(new ExpiredFileCleaner(this,deviceId)).start();
    }

    /**
     * A null listener removes the entry and returns true. A second listener for a taken serviceId
     * returns false and keeps the first; otherwise the listener is added.
     */
    public boolean registerServiceListener(int serviceId, ClipboardEventListener listener) {
        boolean result = true;
        if (listener == null) {
            serviceListeners.remove(serviceId);
        } else if (serviceListeners.containsKey(serviceId)) {
            result = false;
        } else {
            serviceListeners.put(serviceId, listener);
        }
        return result;
    }

    public ScreenStatusChangeReceiver.ScreenStatusListener screenListener = new ScreenStatusChangeReceiver.ScreenStatusListener() {
        @Override
        public void onScreenStateChange(int state) {
            // On screen state 2, the lock-screen request notification is replaced by the normal
            // one, but only while remoteParams holds an unanswered request.
            if (state == 2) {
                FileTransferNotifier.getInstance(context2).dismissReceiveFileLockNotification();
                FileExServiceHelper fexHelper = FileExServiceHelper.getInstance(context2);
                FileExRemote2TabletParamsData data = fexHelper.remoteParams;
                if (data != null) {
                    FileTransferNotifier.getInstance(context2).showReceiveFileTransferNotification(data.getDeviceName());
                }
            }
        }
    };

    /**
     * Longest time onRequest waits for the user's answer: 60000 ms.
     */
    private static final int TOOL_MAX_TRANSFER_TIME = 60 * 1000;

    /**
     * Fires RECEIVE_FILE_TIME_OUT_MILLIS after a setReceiveTimeout that was not removed in
     * between. msg.obj is the requestId stored there, and stopDownloadFiles ends that download.
     */
    public class ProgressTimeoutHandler extends Handler {

        public ProgressTimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppLog.info(FILE_EX_TAG, "On downloading but progress not update, change state to not start");
            final String requestId = (String) msg.obj;
            stopDownloadFiles(requestId);
        }
    }

    /**
     * Sends cmd 1 with this side's port and fingerprint on service 2, serialized by Gson. Port -1
     * and a null fingerprint from a cmd 0 GATT reply pass through as given.
     */
    public final void startFileExConnectViaWs(WebSocket webSocket, int port, String fingerprint) {
        AppLog.debug(FILE_EX_TAG, "startFileExConnectViaWs port=" + port + ",fp=" + fingerprint);
        FileExData fileExData = new FileExData("1", 1, port, 100, fingerprint);
        WsData<FileExData> wsData = new WsData<>("1", DeviceIdUtils.getDeviceId(context), 2, fileExData);
        webSocket.send(new Gson().toJson(wsData));
    }

    /**
     * Sends cmd 4 with pendingText and, as requestId, the target device id's hash code in decimal.
     * The cmd 5 reply uses that id to find pendingDevices and cancel the time limit.
     */
    public final void sendPendingText(DeviceBean device, WebSocket webSocket) {
        FileExData fileExData = new FileExData("1", 4, pendingText, "" + device.getDeviceId().hashCode());
        WsData<FileExData> wsData = new WsData<>("1", DeviceIdUtils.getDeviceId(context), 2, fileExData);
        webSocket.send(new Gson().toJson(wsData));
    }

    /**
     * Sends shared text to a device: at once over its open WebSocket, otherwise once the device
     * connects on service 0. Without the device's reply within 15 s, requestHandler reports the
     * failure. The device's text card shows state 4 (sending) meanwhile.
     */
    public void sendTextToDevice(DeviceBean device, String text) {
        // Stored before either send path, because sendTextListener may send it later from a
        // different callback.
        pendingText = text;
        int hashCode = device.getDeviceId().hashCode();
        pendingDevices.put(hashCode, device);
        WebSocket webSocket = connectionManager.getValidWebSocket(device.getDeviceId());
        if (webSocket != null) {
            sendPendingText(device, webSocket);
        } else {
            // Without a socket, the device's service id is set to 0 before sendWsServerInfo.
            // sendTextListener then sends the text on the first service 0 message.
            device.setServiceId(0);
            connectionManager.addListener(0, sendTextListener);
            connectionManager.sendWsServerInfo(device, false);
        }
        // The limit is posted on both paths. what is the id hash so a reply can cancel it, and obj
        // is the device that DeviceMessageHandler names in its toast.
        requestHandler.sendMessageDelayed(requestHandler.obtainMessage(hashCode, device), 15000L);
        // A null LiveData value is replaced by a new map. postValue publishes it asynchronously,
        // so observers see the new entry on a later main-loop turn.
        synchronized (sendViewModel) {
            ConcurrentHashMap<String, DeviceBean> map = sendViewModel.cacheMap.getValue();
            if (map == null) {
                map = new ConcurrentHashMap<>();
            }
            DeviceBean cache = sendViewModel.createCache(device.getDeviceId(), "", 4, 0L, 0L);
            cache.setDeviceName(device.getDeviceName());
            map.put(device.getDeviceId(), cache);
            sendViewModel.cacheMap.postValue(map);
        }
    }

    /**
     * Progress is the integer percent of completedSize over totalSize: 512 of 2048 gives 25, and
     * onRequest's call with (1, 0) gives 0. Only exactly 100 switches to the done view and makes
     * the notification auto-cancel instead of ongoing.
     */
    public void showReceiveProgress(String requestId, long totalSize, long completedSize) {
        FileTransferNotifier notifier =
                FileTransferNotifier.getInstance(context);
        // Each request always uses requestId.hashCode() + 3003, so every update of that request
        // replaces the same notification.
        int notificationId = requestId.hashCode() + 3003;
        AppLog.debug("NotificationManager", "showReceiveFileProgress notificationId:"
                + notificationId);

        // The double division keeps the fraction before the cast. totalSize 0 with completedSize 0
        // gives NaN, which casts to 0.
        int progress = (int) (completedSize * 100.0 / totalSize);

        Intent cancelIntent =
                new Intent("com.motorola.zenvetra.action_file_transfer_receive_cancel");
        Context notifierContext = notifier.context;
        // The notification id as request code, with FLAG_UPDATE_CURRENT, keeps one cancel intent
        // per request and refreshes its extras on every update.
        PendingIntent cancelPendingIntent =
                PendingIntent.getBroadcast(notifierContext, notificationId,
                        cancelIntent.setPackage(notifierContext.getPackageName())
                                .putExtra("extra_request_id", notificationId)
                                .putExtra("extra_request_file_transfer_request_id", requestId),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews customView =
                new RemoteViews(notifier.context.getPackageName(), R.layout.notification_receive_progress);
        if (progress == 100) {
            customView.setViewVisibility(R.id.receive_progress_group, View.GONE);
            customView.setViewVisibility(R.id.receive_done_group, View.VISIBLE);
            customView.setOnClickPendingIntent(R.id.receive_open_folder,
                    notifier.createFolderPendingIntent(requestId, false, ""));
            customView.setOnClickPendingIntent(R.id.receive_open_file,
                    notifier.createFolderPendingIntent(requestId, true, ""));
        } else {
            customView.setViewVisibility(R.id.receive_progress_group, View.VISIBLE);
            customView.setViewVisibility(R.id.receive_done_group, View.GONE);
        }
        String description = notifier.context.getResources().getString(R.string.receive_folder_description);
        // The folder path shown in the description depends on DeviceUtils.isArcDevice.
        customView.setTextViewText(R.id.receive_description, String.format(description, DeviceUtils.isArcDevice(notifier.context) ? "Documents/download/readyfor" : "download/readyfor"));
        customView.setOnClickPendingIntent(R.id.receive_cancel, cancelPendingIntent);
        customView.setProgressBar(R.id.receive_progress_bar, 100, progress, false);

        PendingIntent contentIntent =
                PendingIntent.getActivity(notifier.context,
                        0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context, "ReadyForClient");
        builder.setSmallIcon(R.drawable.ic_notification_receive);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(customView);
        builder.setCustomBigContentView(customView);
        builder.setFullScreenIntent(contentIntent, true);
        // Keeps repeated progress updates from sounding or vibrating again after the first.
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(progress == 100);
        builder.setOngoing(progress < 100);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Notification notification = builder.build();
        notifier.notificationManager.notify(notificationId, notification);
    }

    /**
     * Callback for one download started by downloadFromRemote. It keeps that call's arguments,
     * while downloadState, remoteParams and the receive time limit belong to the outer helper and
     * are shared by all downloads.
     */
    class FileExCallbacks implements FileTransferCallback {
        String peerName;
        int feature;
        String folderName;
        String ip;
        int port;
        String fp;

        FileExCallbacks(String peerNameArg, String peerIp, int pt, String fingerPrint, String folderNameArg, int featureArg) {
            this.peerName = peerNameArg;
            this.folderName = folderNameArg;
            this.feature = featureArg;
            this.ip = peerIp;
            this.port = pt;
            this.fp = fingerPrint;
        }

        /**
         * Forwards the start to every listener with a null device.
         */
        @Override
        public void onStart(String requestId, int fileCount, long totalSize) {
            AppLog.debug(FILE_EX_TAG, "DownloadEx onStart requestId:" + requestId + ", Type:" + fileCount + ", totalSize:" + totalSize);
            for (FileTransferStateListener cb : callbacks) {
                cb.onTransferPaused(null, requestId, fileCount, totalSize);
            }
        }

        @Override
        public boolean onRequest(String requestId, int fileCount, String requestInfo) {
            AppLog.info(FILE_EX_TAG, "DownloadEx onRequest requestId:" + requestId + " , requestInfo:" + requestInfo);
            AppLog.info(FILE_EX_TAG, "DownloadEx isDownloadStart() " + isDownloadStarted() + ", channel : " + feature);

            // Any feature other than 0 accepts at once, without prompting or touching
            // downloadState.
            if (feature != 0) {
                return true;
            }
            // The state stays stopped for 100 ms, twice the 50 ms poll below, so an earlier
            // onRequest still waiting leaves its loop and refuses before the state is reset to not
            // started.
            setDownloadStopped();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            downloadState = STATUS_NOT_START;
            FileTransferNotifier.getInstance(context2).dismissReceiveFileNotification();
            LocalBroadcastManager.getInstance(context2).sendBroadcast(new Intent("com.motorola.zenvetra.action_file_transfer_confirm_finish"));
            boolean hasNotification = false;
            boolean isDNDOn = false;
            try {
                // A zen_mode other than 0 counts as Do Not Disturb. A missing setting is logged
                // and treated as off.
                int value = Settings.Global.getInt(context2.getContentResolver(), "zen_mode");
                isDNDOn = value != 0;
                AppLog.info("CommonUtils", "isDNDOn:" + isDNDOn + " ,dnd value:" + value);
            } catch (Settings.SettingNotFoundException e) {
                AppLog.errorWithThrowable("CommonUtils", "isDNDOn exception", e);
            }
            // With Do Not Disturb on, notifications disabled, or the enabled check throwing, the
            // confirm activity opens directly; otherwise a notification asks.
            if (isDNDOn) {
                hasNotification = false;
            } else {
                boolean enabled = false;
                try {
                    enabled = NotificationManagerCompat.from(context2).areNotificationsEnabled();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hasNotification = enabled;
            }

            if (!hasNotification) {
                // no notifications, open the confirm activity instead
                AppLog.info(FILE_EX_TAG, "DownloadEx open Remote2TabletDNDModeActivity");
                Intent intent = new Intent("com.motorola.zenvetra.action.OPEN_REMOTE2TABLET_TRANSFER_CONFIRM_VIEW");
                intent.putExtra("extra_device_name", peerName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(context2.getPackageName());
                context2.startActivity(intent);
            } else {
                KeyguardManager km = (KeyguardManager) context2.getSystemService(Context.KEYGUARD_SERVICE);
                // isDeviceLocked decides: unlocked shows the normal request notification, and
                // locked builds a heads-up with the fixed id 116 instead.
                boolean screenOn = !km.isDeviceLocked();
                if (screenOn) {
                    FileTransferNotifier.getInstance(context2).showReceiveFileTransferNotification(peerName);
                } else {
                    int id = 116;
                    FileTransferNotifier notifier = FileTransferNotifier.getInstance(context2);
                    AppLog.debug("NotificationManager", "showReceiveFileTransferLockHUN notificationId:" + id);
                    RemoteViews customView = notifier.createNotificationViews(id, peerName, false, false);
                    RemoteViews bigView = notifier.createNotificationViews(id, peerName, true, false);
                    PendingIntent contentIntent = PendingIntent.getActivity(notifier.context, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context, "ReadyForClient");
                    builder.setSmallIcon(R.drawable.ic_notification_receive);
                    builder.setCustomContentView(customView);
                    builder.setCustomBigContentView(bigView);
                    builder.setContentIntent(contentIntent);
                    builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    Notification notification = builder.build();
                    notifier.notificationManager.notify(id, notification);
                }
            }
            // Stored after the prompt so screenListener and rejectDownload can see the waiting
            // request.
            remoteParams = new FileExRemote2TabletParamsData(peerName, this.ip, this.port, this.fp);
            boolean isDownloadStart = false;
            try {
                long startTime = System.currentTimeMillis();
                AppLog.info(FILE_EX_TAG, "DownloadEx start waiting");
                // Polls every 50 ms for up to 60 s until another caller changes downloadState, for
                // instance rejectDownload setting it to stopped. This blocks the thread that
                // called onRequest for the whole wait.
                while (downloadState == STATUS_NOT_START && (System.currentTimeMillis() - startTime) < TOOL_MAX_TRANSFER_TIME) {
                    Thread.sleep(50);
                }
                AppLog.info(FILE_EX_TAG, "DownloadEx waiting finish");
                // Only STATUS_ON_DOWNLOADING counts as accepted. The stopped state, or a timeout
                // with the state still not started, takes the refusal branch.
                isDownloadStart = isDownloadStarted();
                if (isDownloadStart) {
                    File file = new File(folderName);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    context2.startForegroundService(new Intent(context2, FileTransferForegroundService.class));
                    try {
                        // requestInfo must hold fileName, fileCount and a file array of objects
                        // that each have a name. On a JSON error the download still goes on
                        // without names, so onComplete shows the generic completion notification
                        // and scans nothing.
                        JSONObject jsonObj = new JSONObject(requestInfo);
                        String displayName = (String) jsonObj.get("fileName");
                        int count = (int) jsonObj.get("fileCount");
                        AppLog.info(FILE_EX_TAG, "DownloadEx onRequest fileName:" + displayName + " ,fileCount:" + count);
                        // A single-file request keeps its name for onComplete. For example,
                        // fileCount 3 removes any entry, so completion uses the generic
                        // notification.
                        if (count == 1) {
                            fileNames.put(requestId, displayName);
                        } else {
                            fileNames.remove(requestId);
                        }

                        // save the names of the requested files
                        JSONArray fileDataArray = jsonObj.getJSONArray("file");
                        List<FileItem> fileItems = new ArrayList<>();
                        for (int i = 0; i < fileDataArray.length(); i ++) {
                            JSONObject fileData = (JSONObject) fileDataArray.opt(i);
                            String name = fileData.getString("name");
                            FileItem fileItem = new FileItem(name, folderName, -1);
                            fileItems.add(fileItem);
                        }
                        requestFiles.put(requestId, fileItems);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppLog.debug(FILE_EX_TAG, e.toString());
                    }
                    // Arms the 60 s no-progress limit and shows a 0% progress notification before
                    // accepting.
                    setReceiveTimeout(FileExServiceHelper.this, requestId);
                    showReceiveProgress(requestId, 1, 0);
                    return true;
                } else {
                    // Refusal path: clears the pending request and both request notifications and
                    // leaves the state stopped, so isDownloadStarted stays false.
                    LocalBroadcastManager.getInstance(context2).sendBroadcast(new Intent("com.motorola.zenvetra.action_file_transfer_confirm_finish"));
                    remoteParams = null;
                    FileTransferNotifier.getInstance(context2).dismissReceiveFileNotification();
                    FileTransferNotifier.getInstance(context2).dismissReceiveFileLockNotification();
                    setDownloadStopped();
                    return false;
                }
            } catch (InterruptedException e) {
                AppLog.errorWithThrowable(FILE_EX_TAG, "onRequest exception", e);
                return false;
            }

        }

        @Override
        public void onProgress(String requestId, int fileCount, long totalSize, long receiveSize) {
            AppLog.debug(FILE_EX_TAG, "DownloadEx onProgress requestId:" + requestId + ", Type:" + fileCount + ", totalSize:" + totalSize + ", completedSize:" + receiveSize);
            // Each report rearms the limit. A report where receiveSize equals totalSize only
            // cancels it and leaves the notification and listeners to onComplete.
            removeReceiveTimeout(FileExServiceHelper.this);
            if (receiveSize != totalSize) {
                setReceiveTimeout(FileExServiceHelper.this, requestId);
                FileExServiceHelper.this.showReceiveProgress(requestId, totalSize, receiveSize);
                for (FileTransferStateListener cb : callbacks) {
                    cb.onFileListProgress(null, requestId, fileCount, totalSize, receiveSize);
                }
            }
        }

        @Override
        public void onComplete(String requestId, int fileCount, long totalSize) {
            AppLog.debug(FILE_EX_TAG, "DownloadEx onComplete requestId:" + requestId + ", Type:" + fileCount + ", totalSize:" + totalSize);

            // No stored name means a multi-file request or unparsed request info. In that case the
            // progress notification is dismissed and a separate notification with id 3004 opens
            // the folder; otherwise the request's own notification is redrawn at 100% with
            // open-file and open-folder actions.
            if (TextUtils.isEmpty(fileNames.get(requestId))) {
                FileTransferNotifier.getInstance(context2).dismissReceiveFileProgress(requestId.hashCode());

                FileTransferNotifier notifier = FileTransferNotifier.getInstance(context2);
                AppLog.debug("NotificationManager", "showReceiveFileTransferComplete notificationId:" + 3004);
                RemoteViews customView = new RemoteViews(notifier.context.getPackageName(), R.layout.notification_receive_complete);
                customView.setOnClickPendingIntent(R.id.receive_open_folder, notifier.createFolderPendingIntent("", false, ""));
                customView.setTextViewText(R.id.receive_description, String.format(notifier.context.getResources().getString(R.string.receive_folder_description), DeviceUtils.isArcDevice(notifier.context) ? "Documents/download/readyfor" : "download/readyfor"));
                NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context, "ReadyForClient");
                builder.setSmallIcon(R.drawable.ic_notification_receive);
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomContentView(customView);
                builder.setCustomBigContentView(customView);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                Notification notification = builder.build();
                notifier.notificationManager.notify(3004, notification);
            } else {
                showReceiveProgress(requestId, totalSize, totalSize);
            }
            List<FileItem> files = requestFiles.get(requestId);
            if (files != null) {
                for (FileItem file:files) {
                    if (file != null) {
                        if (!TextUtils.isEmpty(file.getName())) {
                            // let the media scanner pick up the received file
                            String path = file.getPath() + "/" + file.getName();
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            scanIntent.setData(Uri.fromFile(new File(path)));
                            context2.sendBroadcast(scanIntent);
                        }
                    }
                }
            }
            // Only prompted downloads (feature 0) reset the state, so the next non-auto cmd 2
            // request is no longer dropped by the isDownloadStarted check.
            if (feature == 0) {
                downloadState = STATUS_NOT_START;
            }

            for (FileTransferStateListener cb : callbacks) {
                cb.onFileReceiveProgress(null, requestId, fileCount, totalSize);
            }

            // Cancels any what-0 limit still pending once completion has been reported.
            removeReceiveTimeout(FileExServiceHelper.this);
        }

        @Override
        public void onFailure(String requestId, int fileCount, int error, String errorInfo) {
            AppLog.debug(FILE_EX_TAG, "DownloadEx onFailure requestId:" + requestId + ", Type:" + fileCount + ", code:" + error + ", reason:" + errorInfo);
            // Cancels the limit first so the timeout handler cannot call stopDownloadFiles for a
            // download that abortDownload is already ending.
            removeReceiveTimeout(FileExServiceHelper.this);
            abortDownload(requestId, fileCount, error, errorInfo);
        }
    }

    /**
     * Removes every pending what-0 message, so it cancels the time limit of every request at once.
     */
    public static void removeReceiveTimeout(FileExServiceHelper fexHelper) {
        AppLog.debug(FILE_EX_TAG, "removeReceiveFileTimeoutProtect()");
        fexHelper.receiveTimeoutHandler.removeMessages(0);
    }

    public static void setReceiveTimeout(FileExServiceHelper fexHelper, String requestId) {
        AppLog.debug(FILE_EX_TAG, "setReceiveFileTimeoutProtect()");
        // Message.obtain leaves what at 0, which removeReceiveTimeout relies on. Two calls with no
        // removal in between leave two pending limits.
        Message message = Message.obtain();
        message.obj = requestId;
        fexHelper.receiveTimeoutHandler.sendMessageDelayed(message, RECEIVE_FILE_TIME_OUT_MILLIS);
    }

    /**
     * Runs when a text send got no cmd 5 reply within 15 s: it shows the failure toast with the
     * device name and drops that device's cache entry. It does nothing when sendFilesListener is
     * null.
     */
    public class DeviceMessageHandler extends Handler {

        public DeviceMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeviceBean device = (DeviceBean) msg.obj;
            if (sendFilesListener != null) {
                sendFilesListener.showSendFileFailToast(device.getDeviceName());
                sendViewModel.removeCache(device.getDeviceId());
            }
        }
    }
}
