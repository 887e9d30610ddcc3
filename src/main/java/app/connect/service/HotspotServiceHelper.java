/*
 * Drives a phone-side Wi-Fi connection to a device's hotspot through the state held in
 * connectState. inviteConnect starts an attempt: it records pendingDevice, arms a trigger timeout
 * and requests hotspot info over WebSocket or GATT. Device messages, scan retries and Wi-Fi joins
 * (connectToHotspot, then connectWifiBySuggestion) move the attempt along until notifyConnected
 * promotes pendingDevice to connectedDevice, or notifyDisconnected and reset return it to IDLE.
 * setConnectState cancels the timeout messages tied to the state being left and clears both
 * devices on IDLE. Broadcast work runs on a single-thread executor, delayed messages run on a
 * dedicated HandlerThread, and getInstance hands out one shared helper.
 */
package app.connect.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.remote.decoder.DeviceUtils;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.WifiUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.motorola.zenvetra.R;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.bean.GattData;
import com.motorola.zenvetra.connectivity.bean.HotspotData;
import com.motorola.zenvetra.connectivity.bean.WsData;

import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HotspotServiceHelper extends TransferHelperBase {

    /**
     * setConnectState drops message 3 on leaving CONNECTING_TRIGGER and messages 2 and 4 on
     * leaving CONNECTING_WIFI_SUGGESTION; the scan retry message 1 is dropped by stopConnecting
     * instead.
     */
    public enum ConnectState {
        IDLE,
        CONNECTING_TRIGGER,
        CONNECTING_QR_CODE,
        CONNECTING_SCAN_WIFI,
        CONNECTING_WIFI_SUGGESTION,
        CONNECTED
    }

    private static final String TAG = "HotspotServiceHelper";

    public String unsetId = "-1";

    /**
     * The HandlerThread's looper backs mHandler, so delayed messages and posted disconnect tasks
     * run off the main thread, while mMainHandler is kept for UI work such as the toast.
     * Registering ExtraServiceCallback here is what lets command-7 responses from service 996
     * reach this helper.
     */
    public HotspotServiceHelper(Context context) {
        super(context);

        mContext = context;
        mHotspotListeners = new HashSet<HotspotListener>();
        mWifiUtils = WifiUtils.getInstance(context);

        mHandlerThread = new HandlerThread("HotspotServiceHelper");
        mHandlerThread.start();
        mHandler = new HotspotTimeoutHandler(this, mHandlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());

        // 996: extra hotspot service id
        connectionManager.addListener(996, new ExtraServiceCallback(this));
    }

    public HandlerThread mHandlerThread;
    public Handler mHandler;
    public Handler mMainHandler;
    public final Context mContext;
    public HashSet<HotspotListener> mHotspotListeners;
    public WifiUtils mWifiUtils;

    /**
     * One thread, so receiver tasks and disconnect tasks run one at a time in the order they were
     * queued.
     */
    public ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public AlertDialog wifiSettingsDialog;

    // Pending device is the device which is trying to connect.
    // The pending device will be set to connected device after wifi connection is connected.
    public DeviceBean pendingDevice;

    // The connected device indicates the device which is connected to wifi hotspot.
    public DeviceBean connectedDevice;

    public boolean receiverReady = true;
    public boolean stateReceiverRegistered = false;
    public boolean scanReceiverRegistered = false;
    /**
     * The SSID and passphrase are reused for 30 minutes (1800000 ms) from their timestamps;
     * generateSsid and generatePassphrase make new ones after that.
     */
    public String ssid;
    public long ssidTimestamp;
    public String passphrase;
    public long passphraseTimestamp;
    public String previousSsid;
    public ConnectState connectState = ConnectState.IDLE;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed helper
     * to other threads.
     */
    public static volatile HotspotServiceHelper instance;
    /**
     * Counts scan attempts in the current connection attempt, from 0 to 3; stopConnecting and
     * giving up in retryScan set it back to 0.
     */
    public int scanRetryCount = 0;

    /**
     * Only the first caller's context is used; later calls return the same instance and ignore
     * their context.
     */
    public static HotspotServiceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (HotspotServiceHelper.class) {
                if (instance == null) {
                    instance = new HotspotServiceHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only an update for the connected device matters: it goes back into pendingDevice so
     * notifyConnected re-promotes the fresh bean and tells the listeners again.
     */
    @Override
    public void onDeviceChanged(DeviceBean deviceBean) {
        if (connectedDevice == null || deviceBean == null) {
            return;
        }
        if (connectedDevice.getDeviceId().equals(deviceBean.getDeviceId())) {
            AppLog.debug(TAG,"onDeviceChanged, update connected state to refresh UI");
            pendingDevice = deviceBean;
            notifyConnected();
        }
    }

    @Override
    public void onDeviceUnpaired(String deviceId, String realDeviceId) {
        AppLog.debug(TAG, "onDeviceUnpaired");
        if (connectedDevice == null) {
            AppLog.debug(TAG, "Hotspot is not connected.");
        } else if (deviceId.equals(connectedDevice.getDeviceId()) ||
                realDeviceId.equals(connectedDevice.getRealDeviceId())) {
            // A match on either id is enough; the disconnect task is posted 1000 ms later on the
            // timeout thread.
            mHandler.postDelayed(new DisconnectHotspotTask(this), 1000);
        } else {
            AppLog.debug(TAG, "The device is not the current Hotspot device");
        }
    }

    @Override
    public int getServiceId() {
        // 13: hotspot service id
        return 13;
    }

    @Override
    public void onGattResponse(DeviceBean device, int cmd, int error, String msg) {
        AppLog.debug(TAG, "onGattResponse, hotspot, msg = " + msg);

        if (device.getServiceId() != 13) {
            AppLog.debug(TAG, "onGattResponse, not hotspot");
            return;
        }
        // The second argument, not the payload command, signals failure with -1; going IDLE also
        // clears both devices.
        if (cmd == -1) {
            AppLog.debug(TAG, "onGattResponse, error = " + cmd);
            setConnectState(ConnectState.IDLE);
            return;
        }

        Gson gson = new Gson();
        GattData<HotspotData> gattData = gson.fromJson(msg,
                new TypeToken<GattData<HotspotData>>() {
                }.getType());
        if (gattData == null || gattData.getData() == null) {
            AppLog.debug(TAG, "onGattResponse, null data");
            return;
        }
        // Payload commands: 0 starts or re-requests an invite, 2 completes a pending attempt when
        // nothing is connected yet, 4 is only logged, 6 abandons the attempt; other values are
        // ignored.
        switch (gattData.getData().getCmd()) {
            case 0:
                inviteConnect(device);
                break;
            case 2:
                if (connectedDevice == null && pendingDevice != null) {
                    notifyConnected();
                }
                break;
            case 4:
                AppLog.debug(TAG, "onGattResponse, hotspot disconnect");
                break;
            case 6:
                AppLog.debug(TAG, "onGattResponse, cancelConnect");
                stopConnecting();
                setConnectState(ConnectState.IDLE);
                break;
        }
    }

    @Override
    public void onWsMessage(DeviceBean device, WebSocket ws, String msg) {
        Gson gson = new Gson();
        WsData<HotspotData> wsData = gson.fromJson(msg,
                new TypeToken<WsData<HotspotData>>() {
                }.getType());
        if (wsData == null || wsData.getData() == null
                || wsData.getServiceId() != 13) {
            AppLog.debug(TAG, "onMessage, hotspot error: " + msg);
            return;
        }
        // Unlike the GATT path, command 2 goes through onHotspotConnected, which also accepts a
        // differently named device, and command 4 runs a full disconnect. The service id checked
        // here comes from the payload, not the device bean.
        switch (wsData.getData().getCmd()) {
            case 0:
                AppLog.debug(TAG, "onMessage, hotspot trigger");
                inviteConnect(device);
                break;
            case 2:
                AppLog.debug(TAG, "onMessage, hotspot connected: device = " + device);
                onHotspotConnected(device);
                break;
            case 4:
                AppLog.debug(TAG, "onMessage, hotspot disconnect");
                notifyDisconnected();
                break;
        }
    }

    @Override
    public void onWsConnected(DeviceBean device, WebSocket ws, boolean ready) {
        AppLog.debug(TAG, "onWebSocketOpen, serviceId = " + device.getServiceId());
        // An opened WebSocket on service 13 completes a connected or pending attempt through
        // onHotspotConnected.
        if (device.getServiceId() == 13) {
            onHotspotConnected(device);
        }
    }

    /**
     * Cancels scanning alone: the retry message, the retry count and the scan receiver.
     * connectState, the devices and the state receiver are untouched, so callers set the state
     * themselves.
     */
    public final void stopConnecting() {
        // message 1: scan retry
        mHandler.removeMessages(1);
        scanRetryCount = 0;
        // The flag prevents a second unregister, which Context.unregisterReceiver rejects with
        // IllegalArgumentException.
        if (scanReceiverRegistered) {
            mContext.unregisterReceiver(scanReceiver);
            scanReceiverRegistered = false;
        }
    }

    /**
     * Ends an attempt in progress and returns to IDLE without telling listeners, so that a new
     * attempt can replace it.
     */
    public final void reset() {
        stopConnecting();
        setConnectState(ConnectState.IDLE);
    }

    /**
     * Listens for the Wi-Fi state, so that joining the hotspot's network completes the connection.
     */
    public final void prepareWifiConnect() {
        registerStateReceiver();
    }

    /**
     * The PC has the hotspot credentials: scan for its SSID while it brings the hotspot up. An
     * attempt that ended or moved on in the meantime is left alone.
     */
    public final void onHotspotInfoSent() {
        if (connectState == ConnectState.CONNECTING_TRIGGER) {
            retryScan();
        }
    }

    /**
     * Without a connected or pending device nothing happens. The reporting device is promoted when
     * the current name is null, the names differ or the state is not yet CONNECTED, so a repeat
     * report from the same named device while CONNECTED does not notify listeners twice.
     */
    public final void onHotspotConnected(final DeviceBean device) {
        final DeviceBean currentDevice = connectedDevice != null ? connectedDevice : pendingDevice;
        if (currentDevice == null) {
            return;
        }
        if (currentDevice.getDeviceName() == null
                || !currentDevice.getDeviceName().equals(device.getDeviceName())
                || connectState != ConnectState.CONNECTED) {
            pendingDevice = device;
            notifyConnected();
        }
    }

    public static void connectToHotspot(HotspotServiceHelper hotspotServiceHelper) {
        AppLog.debug(TAG, "connectToHotspot");
        // Result 1 is logged as already connected and result 2 falls back to
        // connectWifiBySuggestion; any other result takes no further step here.
        int state = hotspotServiceHelper.mWifiUtils.connect(
                hotspotServiceHelper.ssid, hotspotServiceHelper.passphrase);
        if (state == 1) {
            AppLog.debug(TAG, "connectToHotspot, already connected");
        } else if (state == 2) {
            AppLog.debug(TAG, "connectToHotspot, interface not support");
            hotspotServiceHelper.connectWifiBySuggestion();
        }
    }


    public final void connectWifiBySuggestion() {
        AppLog.debug(TAG, "connectWifiBySuggestion");
        // With the app in the background and no overlay permission, no settings screen can be
        // opened, so it raises the permission notification, posts a toast on the main thread and
        // queues a disconnect of the pending device.
        if (!GlobalApp.inForeground && !Settings.canDrawOverlays(mContext)) {
            AppLog.debug(TAG, "showAlertWindowPermissionNotification");
            DeviceUtils.showOverlayPermissionNotification(mContext, R.string.hotspot_overlay_permission);
            mMainHandler.post(new ShowToastTask(this));
            postDisconnect(pendingDevice);
            return;
        }

        // Let the user add the network from the foreground activity
        AppLog.debug("WifiUtils", "addNetworkByIntent");
        // started records whether the add-networks settings screen was launched from the
        // foreground activity; when it was not, the network is registered directly through
        // WifiManager.addNetworkSuggestions.
        boolean started = false;
        if (!GlobalApp.inForeground) {
            AppLog.debug("WifiUtils", "In background");
        } else {
            Activity activity = GlobalApp.getActivityContext();
            if (activity == null) {
                AppLog.debug("WifiUtils", "no foreground activity");
            } else {
                WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder().setSsid(ssid)
                        .setWpa2Passphrase(passphrase).build();
                ArrayList<WifiNetworkSuggestion> suggestions = new ArrayList<>();
                suggestions.add(suggestion);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(Settings.EXTRA_WIFI_NETWORK_LIST, suggestions);
                Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 101);
                AppLog.debug("WifiUtils", "addNetworkByIntent end");
                started = true;
            }
        }
        if (!started) {
            // Fall back to a network suggestion
            WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder().setSsid(ssid)
                    .setWpa2Passphrase(passphrase).build();
            ArrayList<WifiNetworkSuggestion> suggestions = new ArrayList<>();
            suggestions.add(suggestion);
            int result = mWifiUtils.wifiManager.addNetworkSuggestions(suggestions);
            AppLog.debug("WifiUtils", "connectWifiBySuggestion, state = " + result);
        }

        // The SSID this join attempt uses is kept in previousSsid before the timeouts are armed.
        previousSsid = ssid;
        // message 2: sent while connecting by suggestion
        mHandler.sendEmptyMessageDelayed(2, 75000L);
        // message 4: offers the Wi-Fi settings while the network has not connected
        mHandler.sendEmptyMessageDelayed(4, 30000L);
        // The state is set last, so leaving CONNECTING_WIFI_SUGGESTION later cancels messages 2
        // and 4 armed just above.
        setConnectState(ConnectState.CONNECTING_WIFI_SUGGESTION);
    }

    /**
     * Receivers registered this way get onReceive on the main thread; handing the intent to
     * mExecutor moves the processing off it. The task gets the receiver, through which it reaches
     * this helper.
     */
    public BroadcastReceiver scanReceiver =
            new ScanResultsReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mExecutor.execute(new ScanResultsTask(this, intent));
                }
            };

    /**
     * Same hand-off as scanReceiver: network state changes are processed on mExecutor, in arrival
     * order.
     */
    public BroadcastReceiver stateReceiver = new WifiStateReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mExecutor.execute(new WifiStateChangeTask(this, intent));
        }
    };

    /**
     * The scan receiver's type; ScanResultsTask reaches the helper through it.
     */
    public abstract class ScanResultsReceiver extends BroadcastReceiver {
        public final HotspotServiceHelper helper = HotspotServiceHelper.this;
    }

    /**
     * The Wi-Fi state receiver's type; WifiStateChangeTask reaches the helper through it.
     */
    public abstract class WifiStateReceiver extends BroadcastReceiver {
        public final HotspotServiceHelper helper = HotspotServiceHelper.this;
    }

    /**
     * Retries the wifi scan up to 3 times with growing delays, then falls back to idle.
     */
    public final void retryScan() {
        // A fourth call gives up: it clears pendingDevice, resets the count, goes IDLE and
        // unregisters the scan receiver.
        if (scanRetryCount < 3) {
            scanRetryCount++;
            // Removing the old message first keeps at most one scan retry pending.
            mHandler.removeMessages(1);

            long delay;
            // Delays by attempt: the first uses the default 10000 ms, the second 15000 ms and the
            // third 20000 ms.
            switch (scanRetryCount) {
                case 2:
                    delay = 15000L;
                    break;
                case 3:
                    delay = 20000L;
                    break;
                default:
                    delay = 10000L;
                    break;
            }

            mHandler.sendEmptyMessageDelayed(1, delay);

            setConnectState(ConnectState.CONNECTING_SCAN_WIFI);

            // Registered once per attempt; stopConnecting or giving up unregisters it and clears
            // the flag.
            if (!scanReceiverRegistered) {
                scanReceiverRegistered = true;

                // Register a broadcast receiver that listens for scan results.
                IntentFilter filter = new IntentFilter();
                filter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                mContext.registerReceiver(scanReceiver, filter);
            }
        } else {
            pendingDevice = null;
            scanRetryCount = 0;
            setConnectState(ConnectState.IDLE);
            if (scanReceiverRegistered) {
                mContext.unregisterReceiver(scanReceiver);
                scanReceiverRegistered = false;
            }
        }
    }

    public synchronized void postDisconnect(DeviceBean device) {
        // Queued on mExecutor, so the disconnect runs after any receiver work already waiting
        // there.
        mExecutor.execute(new HotspotDisconnectTask(this, device));
    }

    public String generatePassphrase() {
        long now = System.currentTimeMillis();
        // With passphraseTimestamp at T, calls before T + 1800000 ms return the same passphrase
        // and later calls make a new 10-character one. notifyConnected moves the timestamp 30
        // minutes back so the next call regenerates.
        if (TextUtils.isEmpty(passphrase) || now - passphraseTimestamp >= 1800000L) {
            passphrase = CommonUtils.randomAlphanumeric(10);
            passphraseTimestamp = now;
        }
        return passphrase;
    }

    public String generateSsid() {
        long now = System.currentTimeMillis();
        // Same 30-minute rule as generatePassphrase, with a fixed prefix before the 10 random
        // characters.
        if (TextUtils.isEmpty(ssid) || now - ssidTimestamp >= 1800000L) {
            ssid = "ReadyFor-" + CommonUtils.randomAlphanumeric(10);
            AppLog.debug(TAG, "mSSID updated: " + ssid);
            ssidTimestamp = now;
        }
        return ssid;
    }

    /**
     * Shares the instance lock with notifyConnected and notifyDisconnected. CONNECTED rejects new
     * invites. While triggering or joining by suggestion, it only re-requests over GATT, with
     * ignoreToken false, when the same device asks again and has a Bluetooth address. Scan and
     * QR-code attempts are replaced by a fresh one.
     */
    public synchronized void inviteConnect(final DeviceBean device) {
        AppLog.debug(TAG, "inviteConnect");

        if (connectState == ConnectState.CONNECTED) {
            AppLog.debug(TAG, "There is already a connected hotspot.");
            return;
        }

        if (connectState == ConnectState.CONNECTING_TRIGGER
                || connectState == ConnectState.CONNECTING_WIFI_SUGGESTION) {
            AppLog.debug(TAG, "There is already a connecting hotspot.");
            if (!TextUtils.isEmpty(device.getBluetoothAddress())
                    && device.getDeviceId().equals(pendingDevice.getDeviceId())) {
                AppLog.debug(TAG, "Receive gatt from the same device");
                inviteConnectViaGatt(device, false);
            }
            return;
        }

        // Clears scanning left over from an earlier attempt before its fields are reused.
        stopConnecting();

        pendingDevice = device;
        // The state is set before arming message 3, so any exit from CONNECTING_TRIGGER cancels
        // that timeout.
        setConnectState(ConnectState.CONNECTING_TRIGGER);
        // message 3: trigger timeout
        mHandler.sendEmptyMessageDelayed(3, 30000L);

        registerStateReceiver();

        // Request the hotspot info via WebSocket when one is open, else via GATT.
        WebSocket conn = connectionManager.getValidWebSocket(device.getDeviceId());
        // Both branches call requestServerInfo for service 13; they differ in the callback, which
        // gets either the open socket or the device with ignoreToken true.
        if (conn != null) {
            AppLog.debug(TAG, "startHotspotConnectViaWs");
            MotoWebSocketManager.getInstance(mContext).requestServerInfo(
                    13,
                    new HotspotTokenCallback(this, conn)
            );
        } else {
            inviteConnectViaGatt(device, true);
        }
    }

    public final void inviteConnectViaGatt(final DeviceBean device, final boolean ignoreToken) {
        AppLog.debug(TAG, "inviteConnectViaGatt, deviceBean = " + device);
        MotoWebSocketManager.getInstance(mContext).requestServerInfo(
                13,
                new HotspotGattInfoCallback(this, device, ignoreToken)
        );
    }

    public final synchronized void notifyConnected() {
        // If pendingDevice is null here, connectedDevice becomes null as well.
        connectedDevice = pendingDevice;
        pendingDevice = null;
        // The start time is taken only on the first entry into CONNECTED, so repeated calls (such
        // as the refresh from onDeviceChanged) keep the original connect time.
        if (connectState != ConnectState.CONNECTED) {
            viewModel.elapsedTime = SystemClock.elapsedRealtime();
        }
        setConnectState(ConnectState.CONNECTED);
        viewModel.resultLiveData.postValue(connectState);

        AppLog.debug(TAG, "notifyConnected, device = " + connectedDevice);

        // Runs after the state is CONNECTED, so the scan retry cannot fire and move a finished
        // attempt back to scanning.
        stopConnecting();

        for (HotspotListener listener : mHotspotListeners) {
            listener.onConnected(connectedDevice);
        }

        // Reduce the timestamp to invalidate the credentials
        ssidTimestamp -= 1800000L;
        passphraseTimestamp -= 1800000L;
    }

    public final void notifyDisconnected() {
        synchronized (this) {
            // Listeners get connectedDevice, or pendingDevice when nothing is connected, and are
            // told before setConnectState(IDLE) clears both. It returns early only when already
            // idle with no device. Unlike reset, it also unregisters the state receiver and zeroes
            // the view model's elapsed time.
            DeviceBean device = connectedDevice != null ? connectedDevice : pendingDevice;
            if (connectState == ConnectState.IDLE && device == null) {
                AppLog.debug(TAG, "notifyDisconnected, idle state");
                return;
            }

            AppLog.debug(TAG, "notifyDisconnected, device = " + device);

            stopConnecting();

            for (HotspotListener listener : mHotspotListeners) {
                listener.onDisconnected(device);
            }

            setConnectState(ConnectState.IDLE);

            if (stateReceiverRegistered) {
                mContext.unregisterReceiver(stateReceiver);
                stateReceiverRegistered = false;
            }
            viewModel.elapsedTime = 0;
            viewModel.resultLiveData.postValue(connectState);
        }
    }

    /**
     * Repeat calls are no-ops while the flag is set; each new registration also sets receiverReady
     * to true.
     */
    public final void registerStateReceiver() {
        if (stateReceiverRegistered) {
            return;
        }
        stateReceiverRegistered = true;
        receiverReady = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(stateReceiver, filter);
    }

    /**
     * Cleanup is keyed to the state being left and is skipped when the state does not change, so
     * setting CONNECTING_TRIGGER again keeps its timeout. IDLE drops both devices, and IDLE or
     * CONNECTED dismisses the Wi-Fi settings dialog.
     */
    public final void setConnectState(ConnectState state) {
        AppLog.debug(TAG, "setConnectState, state = " + state);
        if (connectState != state) {
            if (connectState == ConnectState.CONNECTING_TRIGGER) {
                mHandler.removeMessages(3);
            } else if (connectState == ConnectState.CONNECTING_WIFI_SUGGESTION) {
                mHandler.removeMessages(2);
                mHandler.removeMessages(4);
            }
        }

        if (state == ConnectState.IDLE) {
            connectedDevice = null;
            pendingDevice = null;
        }
        if (state == ConnectState.IDLE || state == ConnectState.CONNECTED) {
            if (wifiSettingsDialog != null && wifiSettingsDialog.isShowing()) {
                wifiSettingsDialog.dismiss();
            }
        }
        connectState = state;
    }

    public final void reconnectWifi() {
        int state = mWifiUtils.connect(ssid, passphrase);
        // Result 2 retries through connectWifiBySuggestion 2000 ms later, on the timeout thread.
        if (state == 2) {
            mHandler.postDelayed(this::connectWifiBySuggestion, 2000L);
        }
    }

    /**
     * Listeners are called from notifyConnected and notifyDisconnected while this helper's lock is
     * held, so a listener that blocks also holds up inviteConnect and those methods.
     */
    public interface HotspotListener {

        /**
         * Called when the hotspot is connected.
         *
         * @param deviceBean The connected device
         */
        void onConnected(DeviceBean deviceBean);

        /**
         * Called when the hotspot is disconnected.
         *
         * @param deviceBean The disconnected device
         */
        void onDisconnected(DeviceBean deviceBean);
    }
}
