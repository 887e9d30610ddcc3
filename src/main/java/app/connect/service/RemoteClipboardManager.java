/*
 * Keeps one clipboard-sharing session per connected remote device and sends local clipboard
 * changes out to all of them. Connection events from the RDP helper and the websocket layer are
 * posted as messages to a private HandlerThread, where ClipboardHandler adds or removes
 * RemoteClipboardSession entries in clientsByDevice. The first session added turns on clipboard
 * monitoring and file-exchange registration, and removing the last session turns both off. Local
 * changes arrive through onPrimaryClipChanged, become a numbered clip in currentClip under lock,
 * and reach every ClipListener as one clone. Incoming websocket text is forwarded to the owning
 * session's handler, and file-exchange offers start a download of that session's pending file.
 */
package app.connect.service;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import remote.clipboard.ClipboardEventListener;
import remote.clipboard.ClipboardSyncListener;
import remote.clipboard.RemoteClipboardSession;
import app.connectivity.ConnectionParams;
import app.device.DesktopCoreManager;
import app.util.AppLog;
import app.util.CommonUtils;
import com.motorola.mobiledesktop.core.IRdpPimaryClipChangedListener;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.readyforassist.clipboard.ClipboardMonitorService;
import com.motorola.readyforassist.clipboard.PhotosContentJob;
import com.motorola.readyforassist.clipboard.beans.ClipboardData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.java_websocket.WebSocket;

public class RemoteClipboardManager extends TransferHelperBase implements ClipboardSyncListener, ClipboardManager.OnPrimaryClipChangedListener, ClipboardEventListener {
    /**
     * True below API 33; used as the sharing setting's value when none has been stored.
     */
    public static final boolean legacyClipboardDefault;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile RemoteClipboardManager instance;
    public File clipDir;
    public ClipboardHandler handler;
    public ClipboardManager clipboardManager;
    public Context appContext;
    public boolean sharingEnabled;
    /**
     * Sessions keyed by device id; a concurrent map because websocket, file-exchange and
     * handler-thread callbacks read it while addDevice and removeDevice change it.
     */
    public ConcurrentHashMap<String, RemoteClipboardSession> clientsByDevice;
    /**
     * Ids of the sessions that pass ActiveEntryPredicate, rebuilt by updateClipboardMap and posted
     * to the view model.
     */
    public ArrayList<String> deviceIds;
    /**
     * True while at least one session exists; it is read and written only inside
     * synchronized(this) blocks.
     */
    public boolean initialized;
    public boolean fexInitialized;
    /**
     * Set only when the desktop core accepted clipListener; stopClipboardMonitor uses it to decide
     * which of the two monitors to undo.
     */
    public boolean clipboardListening;
    /**
     * Set when ClipboardMonitorService was started as the fallback or when no desktop core exists.
     */
    public boolean serviceStarted;
    /**
     * Guards currentClip, clipIdCounter and currentText in setText and setFileList.
     */
    public Object lock;
    /**
     * Pre-incremented for each new clip, so ids start at 1 and keep rising; it is never reset on
     * deInit.
     */
    public int clipIdCounter;
    public String currentText;
    public ClipboardData.ClipboardDataClipboard currentClip;
    /**
     * Each listener receives a clone of currentClip; removeDevice drops the entry whose value is
     * the removed session itself.
     */
    public ConcurrentHashMap<String, ClipListener> clipListeners;
    /**
     * Counts every setText and setFileList call that gets past the session check, including calls
     * that leave the clip unchanged; reset to 0 on init.
     */
    public AtomicInteger changeCount;
    /**
     * Binder stub given to the desktop core so that its clip changes run onPrimaryClipChanged.
     */
    public IRdpPimaryClipChangedListener clipListener;
    public RdpServiceHelper.RdpListener rdpCallback;
    // The device whose clip RemoteClipboardSession last took as the current remote clip.
    public String activeDeviceId;
    // Shows the toasts that the sessions post from their own threads.
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        legacyClipboardDefault = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        instance = null;
    }

    public RemoteClipboardManager(Context context) {
        super(context);
        this.clientsByDevice = new ConcurrentHashMap();
        this.deviceIds = new ArrayList();
        this.initialized = false;
        this.fexInitialized = false;
        this.clipboardListening = false;
        this.serviceStarted = false;
        this.lock = new Object();
        this.clipIdCounter = 0;
        this.currentClip = new ClipboardData.ClipboardDataClipboard();
        this.clipListeners = new ConcurrentHashMap();
        new AtomicLong(0);
        this.changeCount = new AtomicInteger(0);
        this.clipListener = new IRdpPimaryClipChangedListener.Stub() {
            @Override
            public void onRdpPrimaryClipChanged() {
                RemoteClipboardManager.this.onPrimaryClipChanged();
            }
        };
        this.rdpCallback = new RdpServiceHelper.RdpListener() {
            @Override
            public void onConnected(DeviceBean deviceBean) {
                if (deviceBean != null) {
                    AppLog.debug("R4A_Clipboard", "RDP connected: deviceId = " + deviceBean.getDeviceId());
                    // Message 1000 with arg1 = 1 marks a connect; it is handled on the handler
                    // thread, not the RDP callback thread.
                    handler.sendMessage(handler.obtainMessage(1000, 1, 0, deviceBean));
                }
            }

            @Override
            public void onDisconnected(DeviceBean deviceBean, int errorNumber) {
                if (deviceBean != null) {
                    AppLog.debug("R4A_Clipboard", "RDP disconnected: deviceId = " + deviceBean.getDeviceId());
                    // arg1 = 0 marks a disconnect for the same message code.
                    handler.sendMessage(handler.obtainMessage(1000, 0, 0, deviceBean));
                }
            }

            @Override
            public void onRdpStarted(DeviceBean deviceBean, ConnectionParams connectionParams) {
                if (deviceBean != null) {
                    AppLog.debug("R4A_Clipboard", "RDP connect: deviceId = " + deviceBean.getDeviceId());
                }
            }

            @Override
            public void onResolutionChanged(DeviceBean deviceBean, RdpServiceHelper.ResolutionInfo resolutionInfo) {
            }
        };
        Executors.newSingleThreadExecutor();
        this.appContext = context.getApplicationContext();
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        HandlerThread handlerThread = new HandlerThread("R4A_Clipboard");
        handlerThread.start();
        // All connection and setting changes are serialized on this looper's single thread.
        this.handler = new ClipboardHandler(handlerThread.getLooper());
        File dataDir = this.appContext.getFilesDir();
        File file = new File(dataDir, "clip");
        this.clipDir = file;
        // clipDir becomes null only when mkdirs throws; a false return from mkdirs leaves it set.
        if (!file.exists()) {
            try {
                this.clipDir.mkdirs();
            } catch (Exception e) {
                this.clipDir = null;
                AppLog.errorWithThrowable("R4A_Clipboard", "create clip dir failed", e);
            }
        }
        // Cached value that message 1001 compares against the stored one to detect a change.
        this.sharingEnabled = isSharingEnabled(context);
        // Registers with the RDP helper so that connects and disconnects reach rdpCallback.
        RdpServiceHelper.getInstance(this.appContext).listeners.add(this.rdpCallback);
    }

    /**
     * The first caller's application context builds the instance; later contexts are ignored.
     */
    public static RemoteClipboardManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RemoteClipboardManager.class) {
                if (instance == null) {
                    instance = new RemoteClipboardManager(context);
                }
            }
        }
        return instance;
    }

    public static boolean isSharingEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("R4ClipboardSp", Context.MODE_PRIVATE);
        return sp.getBoolean("instant_sharing_enabled", legacyClipboardDefault);
    }

    /**
     * The commit writes synchronously before message 1001 is posted, because the handler re-reads
     * the stored value rather than taking it from the message.
     */
    public static void setSharingEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences("R4ClipboardSp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("instant_sharing_enabled", enabled);
        editor.commit();
        getInstance(context).handler.sendEmptyMessage(1001);
    }

    @Override // remote.clipboard.ClipboardSyncListener
    public void onTransferEvent(String deviceId, String ip, int port, String fingerprint) {
        RemoteClipboardSession session = this.clientsByDevice.get(deviceId);
        if (session != null) {
            AppLog.debug("R4A_Clipboard", "onDownloadFromRemoteAvailable device id: " + deviceId + " client ip: " + ip + " port: " + port + " fingerprint: " + fingerprint);
            synchronized (session.clipboardLock) {
                if (!session.notifyPending && session.latestClipboard.getFileCount() > 0) {
                    String targetFile = session.pendingFiles.get(session.latestClipboard.getClipId());
                    if (!TextUtils.isEmpty(targetFile)) {
                        AppLog.debug("R4A_RemoteClipboard", "download ip: " + ip + " port: " + port + " fingerprint: " + fingerprint + " to: " + targetFile);
                        FileExServiceHelper.getInstance(session.context).downloadFromRemote("", ip, port, fingerprint, targetFile, 1);
                    }
                }
            }
            return;
        }
        AppLog.debug("R4A_Clipboard", "failed to find remote clipboard for fex by " + deviceId);
    }

    @Override
    public void onWsDisconnected(DeviceBean deviceBean, WebSocket connection) {
        AppLog.debug("R4A_Clipboard", "onWebSocketClose: deviceId = " + deviceBean.getDeviceId());
        // arg1 is 0, so the handler treats this as a disconnect and removes the device's session.
        handler.sendMessage(handler.obtainMessage(1002, 0, 0, deviceBean));
    }

    @Override
    public void onGattResponse(DeviceBean deviceBean, int cmd, int error, String message) {
    }

    @Override
    public void onWsMessage(DeviceBean deviceBean, WebSocket connection, String jsonStr) {
        AppLog.debug("R4A_Clipboard", "onWebSocketMessage: deviceId = " + deviceBean.getDeviceId() + ", jsonStr = " + jsonStr);
        if (!this.clientsByDevice.containsKey(deviceBean.getDeviceId()) && supportsRemoteClipboard(deviceBean)) {
            handleWsStateChange(true, deviceBean);
        }
        String deviceId = deviceBean.getDeviceId();
        RemoteClipboardSession session = this.clientsByDevice.get(deviceId);
        if (session == null) {
            AppLog.error("R4A_Clipboard", "unexpected msg " + jsonStr + " from " + deviceId);
            return;
        }
        Handler handler = session.handler;
        handler.sendMessage(handler.obtainMessage(1, jsonStr));
    }

    public class ClipboardHandler extends Handler {
        public ClipboardHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            boolean connected = true;
            switch (msg.what) {
                // A connect always adds a session with the device's version. A disconnect removes
                // the session only for devices below version 2, so websocket-capable devices keep
                // their session until the websocket closes.
                case 1000:
                    if (msg.arg1 != 1) {
                        connected = false;
                    }
                    DeviceBean deviceBean = (DeviceBean) msg.obj;
                    AppLog.debug("R4A_Clipboard", "handleHostServiceStateChange: deviceId = " + deviceBean.getDeviceId() + ", connected = " + connected);
                    if (connected) {
                        addDevice(deviceBean.getDeviceId(), deviceBean.getServiceVersion(9));
                    } else if (!supportsRemoteClipboard(deviceBean)) {
                        removeDevice(deviceBean.getDeviceId());
                    }
                    return;
                // Acts only when the stored setting differs from the cached one. Without active
                // sessions it just updates the cache, so the next init honours the new value.
                case 1001:
                    boolean enable = RemoteClipboardManager.isSharingEnabled(appContext);
                    if (sharingEnabled != enable) {
                        sharingEnabled = enable;
                        if (initialized) {
                            AppLog.info("R4A_Clipboard", "handleUserSettingChanged enable: " + sharingEnabled);
                            if (sharingEnabled) {
                                startClipboardMonitor();
                                if (CommonUtils.hasRequiredPermissions(appContext)) {
                                    // The photo job is scheduled only when the required
                                    // permissions are held; monitoring starts either way.
                                    PhotosContentJob.schedule(appContext);
                                    return;
                                } else {
                                    AppLog.debug("R4A_Clipboard", "RFA has no storage permission");
                                    return;
                                }
                            } else {
                                stopClipboardMonitor();
                                PhotosContentJob.cancel(appContext);
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                // Websocket state change; arg1 = 1 means connected, and any other value removes
                // the device.
                case 1002:
                    if (msg.arg1 != 1) {
                        connected = false;
                    }
                    handleWsStateChange(connected, (DeviceBean) msg.obj);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reads the device's version for service id 9, the same id getServiceId returns. For example,
     * version 1 gives false, and 2 or 3 gives true.
     */
    public final boolean supportsRemoteClipboard(DeviceBean deviceBean) {
        int clipboardVersionTarget = deviceBean.getServiceVersion(9);
        AppLog.debug("R4A_Clipboard", "Remote clipboard version is: " + clipboardVersionTarget);
        return clipboardVersionTarget >= 2;
    }

    /**
     * Synchronized on this, so calls from the websocket thread and the handler thread cannot
     * create two sessions for one id; a second call for the same id does nothing. The first
     * session triggers init: the change counter is reset, monitoring starts if sharing is on, and
     * file exchange is registered. The device list is refreshed only when the new session is
     * already negotiated.
     */
    public final synchronized void addDevice(String deviceId, int version) {
        if (!this.clientsByDevice.containsKey(deviceId)) {
            RemoteClipboardSession session = new RemoteClipboardSession(this.appContext, deviceId, version);
            session.listener = this;
            this.clientsByDevice.put(deviceId, session);
            synchronized (this) {
                if (!this.initialized) {
                    AppLog.info("R4A_Clipboard", "init");
                    this.initialized = true;
                    this.changeCount.set(0);
                    if (this.sharingEnabled) {
                        startClipboardMonitor();
                    }
                    initClipboardFex();
                }
            }
            if (session.isNegotiated()) {
                updateClipboardMap();
            }
        }
    }

    public final void handleWsStateChange(boolean connected, DeviceBean deviceBean) {
        AppLog.debug("R4A_Clipboard", "handleWsStateChange: deviceId = " + deviceBean.getDeviceId() + ", connected = " + connected);
        if (connected) {
            addDevice(deviceBean.getDeviceId(), deviceBean.getServiceVersion(9));
        } else {
            removeDevice(deviceBean.getDeviceId());
        }
    }

    public final void removeDevice(String deviceId) {
        // The concurrent remove returns the session to a single caller, so only that caller tears
        // it down.
        RemoteClipboardSession client = this.clientsByDevice.remove(deviceId);
        if (client != null) {
            AppLog.info("R4A_RemoteClipboard", "destroy");
            // Unregister the session from the clip listeners of the shared instance.
            RemoteClipboardManager manager = getInstance(client.context);
            for (Map.Entry<String, ClipListener> entry : manager.clipListeners.entrySet()) {
                if (entry.getValue() == client) {
                    manager.clipListeners.remove(entry.getKey());
                    break;
                }
            }
            // Quitting the session's looper stops its thread and discards messages still queued
            // for it.
            client.handler.getLooper().quit();
            // With the last session gone, this reverses the init done in addDevice and
            // initClipboardFex: monitoring stops, the photo job is cancelled and the file-exchange
            // listener is cleared by passing null.
            if (this.clientsByDevice.isEmpty()) {
                synchronized (this) {
                    if (this.initialized) {
                        AppLog.info("R4A_Clipboard", "deInit");
                        this.initialized = false;
                        stopClipboardMonitor();
                        synchronized (this) {
                            if (this.fexInitialized) {
                                AppLog.debug("R4A_Clipboard", "deInitClipboardFex");
                                this.fexInitialized = false;
                                PhotosContentJob.cancel(this.appContext);
                                FileExServiceHelper.getInstance(this.appContext).registerServiceListener(9, null);
                            }
                        }
                    }
                }
            }
            // Runs for every removal, so the UI also receives an empty list after the last device
            // leaves.
            updateClipboardMap();
        }
    }

    /**
     * Ends the session of a device whose peer closed its remote clipboard.
     */
    public final void closeRemoteClipboard(String deviceId) {
        removeDevice(deviceId);
    }

    /**
     * With the desktop core present, it tries to register clipListener. A ret of 0 is success, -2
     * means no desktop manager, -3 a SecurityException and -4 any other exception. Any non-zero
     * ret starts ClipboardMonitorService instead. It returns early if the listener is already
     * registered. Without the core, the service is started on every call.
     */
    public final void startClipboardMonitor() {
        if (DesktopCoreManager.getInstance(this.appContext).coreExists) {
            if (!this.clipboardListening) {
                DesktopCoreManager mdCoreManager = DesktopCoreManager.getInstance(this.appContext);
                int ret;
                try {
                    if (mdCoreManager.desktopManager != null) {
                        mdCoreManager.desktopManager.addPrimaryClipChangedListener(this.clipListener);
                        ret = 0;
                    } else {
                        AppLog.debug("MotoDesktopCoreManager", "addPrimaryClipChangedListener mMotoDesktopManager is null");
                        ret = -2;
                    }
                } catch (SecurityException e) {
                    ret = -3;
                    e.printStackTrace();
                } catch (Exception e) {
                    ret = -4;
                    e.printStackTrace();
                }
                AppLog.debug("MotoDesktopCoreManager", "addPrimaryClipChangedListener ret = " + ret);
                if (ret == 0) {
                    this.clipboardListening = true;
                } else {
                    // Fall back to the monitor service when the desktop core API cannot be used.
                    AppLog.warn("R4A_Clipboard", "R4A failed to call MotoDesktopCore API, ret = " + ret);
                    this.serviceStarted = true;
                    this.appContext.startService(new Intent(this.appContext, ClipboardMonitorService.class));
                }
                return;
            }
            return;
        }
        this.serviceStarted = true;
        this.appContext.startService(new Intent(this.appContext, ClipboardMonitorService.class));
    }

    /**
     * Undoes whichever monitor is active: the listener if clipboardListening is set, otherwise the
     * service if serviceStarted is set. Without the core it always stops the service.
     */
    public final void stopClipboardMonitor() {
        if (DesktopCoreManager.getInstance(this.appContext).coreExists) {
            if (this.clipboardListening) {
                this.clipboardListening = false;
                DesktopCoreManager mdCoreManager = DesktopCoreManager.getInstance(this.appContext);
                AppLog.debug("MotoDesktopCoreManager", "removePrimaryClipChangedListener");
                try {
                    if (mdCoreManager.desktopManager != null) {
                        mdCoreManager.desktopManager.removePrimaryClipChangedListener(this.clipListener);
                    } else {
                        AppLog.debug("MotoDesktopCoreManager", "removePrimaryClipChangedListener mMotoDesktopManager is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.serviceStarted) {
                this.serviceStarted = false;
                this.appContext.stopService(new Intent(this.appContext, ClipboardMonitorService.class));
            }
        } else {
            this.serviceStarted = false;
            this.appContext.stopService(new Intent(this.appContext, ClipboardMonitorService.class));
        }
    }

    @Override // android.content.ClipboardManager.OnPrimaryClipChangedListener
    public void onPrimaryClipChanged() {
        ClipDescription description;
        AppLog.debug("R4A_Clipboard", "onPrimaryClipChanged");
        DesktopCoreManager mdCoreManager = DesktopCoreManager.getInstance(this.appContext);
        ClipData data = null;
        try {
            if (mdCoreManager.desktopManager != null) {
                data = mdCoreManager.desktopManager.getPrimaryClip();
            } else {
                AppLog.debug("MotoDesktopCoreManager", "getPrimaryClip mMotoDesktopManager is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mdCoreManager.desktopManager != null) {
                description = mdCoreManager.desktopManager.getPrimaryClipDescription();
            } else {
                AppLog.debug("MotoDesktopCoreManager", "getPrimaryClipDescription mMotoDesktopManager is null");
                description = null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            description = null;
        }
        if (data == null || description == null) {
            AppLog.debug("R4A_Clipboard", "getPrimaryClip data or description failed");
            return;
        }
        description.getMimeType(0);
        ClipData.Item item = data.getItemAt(0);
        AppLog.debug("R4A_Clipboard", "clipDescription: " + description + " item" + item);
        if (item != null) {
            setText(item.getText() != null ? item.getText().toString() : null);
        }
    }

    /**
     * The fexInitialized flag makes repeat calls register only once. Registering for service 9 is
     * what makes file exchange call onTransferEvent on this object.
     */
    public final synchronized void initClipboardFex() {
        if (!this.fexInitialized) {
            AppLog.debug("R4A_Clipboard", "initClipboardFex");
            this.fexInitialized = true;
            FileExServiceHelper.getInstance(this.appContext).registerServiceListener(9, this);
            if (this.sharingEnabled) {
                if (CommonUtils.hasRequiredPermissions(this.appContext)) {
                    PhotosContentJob.schedule(this.appContext);
                } else {
                    AppLog.debug("R4A_Clipboard", "RFA has no storage permission.");
                }
            }
        }
    }

    @Override
    public int getServiceId() {
        return 9;
    }

    public interface ClipListener {
        void onClipChanged(ClipboardData.ClipboardDataClipboard clipboardData);
    }

    /**
     * Clones once, so all listeners share one snapshot that later edits to currentClip cannot
     * change. Callers hold lock, so listener callbacks run while that lock is held.
     */
    public final void dispatchClip(ClipboardData.ClipboardDataClipboard clip) {
        ClipboardData.ClipboardDataClipboard clipData = clip.clone();
        for (ClipListener listener : this.clipListeners.values()) {
            listener.onClipChanged(clipData);
        }
    }

    /**
     * Returns false when no session exists. Otherwise it counts the change, and only new non-empty
     * text replaces the clip, takes a fresh id and dispatches. For example, setText("a") twice
     * produces one clip with id 1 while changeCount reaches 2.
     */
    public boolean setText(String text) {
        if (this.clientsByDevice.size() <= 0) {
            AppLog.error("R4A_Clipboard", "clipboard isn't active for setText");
            return false;
        }
        AppLog.debug("R4A_Clipboard", "setText");
        synchronized (this.lock) {
            this.changeCount.incrementAndGet();
            if (!TextUtils.isEmpty(text) && !TextUtils.equals(text, this.currentClip.getText())) {
                this.currentClip.clear();
                this.currentClip.setText(text);
                this.currentClip.setClipId(++this.clipIdCounter);
                this.currentText = null;
                dispatchClip(this.currentClip);
            }
        }
        return true;
    }

    /**
     * Unlike setText, any non-empty list replaces the clip and takes a new id, even when it
     * matches the current one.
     */
    public boolean setFileList(List fileList) {
        if (this.clientsByDevice.size() <= 0) {
            AppLog.error("R4A_Clipboard", "clipboard isn't active for setFileList");
            return false;
        } else if (fileList == null || fileList.size() == 0) {
            AppLog.error("R4A_Clipboard", "setFileList null");
            return false;
        } else {
            AppLog.debug("R4A_Clipboard", "setFileList");
            synchronized (this.lock) {
                this.changeCount.incrementAndGet();
                this.currentClip.clear();
                this.currentClip.setFileList(fileList);
                this.currentClip.setClipId(++this.clipIdCounter);
                this.currentText = null;
                dispatchClip(this.currentClip);
            }
            return true;
        }
    }

    /**
     * Keeps only the entries that pass ActiveEntryPredicate. postValue lets this run from any
     * thread, such as the websocket thread or the handler thread.
     */
    public void updateClipboardMap() {
        if (this.clientsByDevice.isEmpty()) {
            this.deviceIds.clear();
        } else {
            Map<String, RemoteClipboardSession> activeClients = this.clientsByDevice.entrySet().stream().filter(ActiveEntryPredicate.instance).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            this.deviceIds = new ArrayList<>(activeClients.keySet());
        }
        AppLog.debug("R4A_Clipboard", "UpdateClipboardMap: " + this.deviceIds.toString());
        this.viewModel.fileNamesLiveData.postValue(this.deviceIds);
    }
}
