/*
 * Manages one remote-desktop session with a paired device, fed by GATT responses, WebSocket
 * messages and disconnects, and local broadcasts from the RDP client. connectRdp sends the current
 * credentials over a live WebSocket, or asks for server info to go over BLE when there is no
 * socket. A cmd 2 message then starts the float window service and tells listeners, and a client
 * broadcast of event 1 marks the session CONNECTED. Every state change goes through
 * setConnectState, which keeps a 60-second CONNECTING timeout in step. notifyConnected and
 * notifyDisconnected are the shared end points that update state, listeners and the view model.
 */
package app.connect.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connectivity.ConnectionParams;
import app.remote.decoder.DeviceUtils;
import app.remote.decoder.RdpAuthSession;
import app.util.AppLog;
import app.util.DeviceIdUtils;

import com.freerdp.freerdpcore.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.motorola.floatwindow.FloatWindowService;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.bean.RdpData;
import com.motorola.zenvetra.connectivity.bean.UserPassword;
import com.motorola.zenvetra.connectivity.bean.WsData;

import org.java_websocket.WebSocket;

import java.util.HashSet;

public class RdpServiceHelper extends TransferHelperBase {

    private static final String LOG_TAG = "RdpServiceHelper";
    private static final String ACTION_EVENT_VIA_FREERDP = "com.freerdp.freerdp.event.freerdp";
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    public static volatile RdpServiceHelper instance;
    public final Context context;
    /**
     * Only the constructor writes this directly; everything else goes through setConnectState, so
     * the timeout message stays in step with the state.
     */
    public ConnectState connectState;
    /**
     * Every notify path iterates this set directly, so a listener must not add or remove listeners
     * inside a callback; HashSet gives no call order.
     */
    public HashSet<RdpListener> listeners;
    /**
     * The device of the current session, or null when there is none; notifyDisconnected and a cmd
     * 4 message clear it.
     */
    public DeviceBean device;
    /**
     * Set from the device name when a cmd 2 message arrives, and passed into the ConnectionParams
     * built there.
     */
    public String clientName = "";
    private static final int CONNECTING_TIMEOUT = 1;
    private static final int MSG_ALERT_WINDOW_PERMISSION = 9;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this helper, so both
     * messages are handled there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTING_TIMEOUT:
                    // Only a session still CONNECTING 60 s after its last move into CONNECTING is
                    // ended, with reason 0.
                    if (connectState == ConnectState.CONNECTING) {
                        notifyDisconnected(device, 0);
                    }
                    break;
                case MSG_ALERT_WINDOW_PERMISSION:
                    Toast.makeText(context, com.motorola.zenvetra.R.string.overlay_permission_missing, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Event 1 marks the session connected and events 2 and 3 end it with reason 0; any other
     * value, including the -1 default for a missing extra, is only logged. Both acting branches
     * use the stored device, which may be null.
     */
    public BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int eventType = intent.getIntExtra("EVENT_TYPE", -1);
            AppLog.debug(LOG_TAG, "action = " + action + ", event " + eventType);
            if (!ACTION_EVENT_VIA_FREERDP.equals(action)) {
                return;
            }
            if (eventType == 1) {
                notifyConnected(device);
            } else if (eventType == 2 || eventType == 3) {
                notifyDisconnected(device, 0);
            }
        }
    };

    /**
     * Registering through LocalBroadcastManager means only broadcasts sent inside this app process
     * reach connectReceiver.
     */
    public RdpServiceHelper(Context context) {
        super(context);
        connectState = ConnectState.IDLE;
        this.context = context;
        listeners = new HashSet<>();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_EVENT_VIA_FREERDP);
        LocalBroadcastManager.getInstance(context).registerReceiver(connectReceiver, intentFilter);
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static RdpServiceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (RdpServiceHelper.class) {
                if (instance == null) {
                    instance = new RdpServiceHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onDeviceChanged(DeviceBean device) {
        // Only the current RDP device counts as connected
        boolean isSameDevice = this.device != null && device != null
                && this.device.getDeviceId().equals(device.getDeviceId());
        boolean isDeviceConnected = (isSameDevice ? connectState : ConnectState.IDLE) == ConnectState.CONNECTED;
        // Example: with device A CONNECTED, an update for A replaces the stored bean and reruns
        // notifyConnected, which keeps startTime but issues new credentials; for another id, or
        // while CONNECTING, nothing happens.
        if (isDeviceConnected) {
            AppLog.debug(LOG_TAG, "onDeviceChanged, update connected state to refresh UI");
            this.device = device;
            notifyConnected(device);
        }
    }

    @Override
    public void onDeviceUnpaired(String deviceId, String realDeviceId) {
        AppLog.debug(LOG_TAG, "onDeviceUnpaired");
        if (device == null) {
            AppLog.debug(LOG_TAG, "RDP is not connected.");
            return;
        }

        // A match on either id is enough, but disconnectRdp acts only on a CONNECTED session, so
        // an unpair during CONNECTING does not stop the attempt here.
        if (!deviceId.equals(device.getDeviceId()) && !realDeviceId.equals(device.getRealDeviceId())) {
            AppLog.debug(LOG_TAG, "The device is not the current RDP device");
            return;
        }

        disconnectRdp(device);
    }

    @Override
    public void onGattResponse(DeviceBean device, int cmd, int error, String message) {
        // Only service id 1 events concern RDP. Commands -1, 2 and 3 end the session, with
        // error passed to listeners as the error number. Command 0 starts a connection, and
        // other commands are ignored.
        if (device.getServiceId() != 1) {
            AppLog.debug(LOG_TAG, "onGattResponse, not RDP");
            return;
        }

        switch (cmd) {
            case -1:
            case 3:
            case 2:
                notifyDisconnected(device, error);
                break;
            case 0:
                connectRdp(device);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the session, even one in DISCONNECTING, only when the dropped socket's device has the
     * stored device's id.
     */
    @Override
    public void onWsDisconnected(DeviceBean device, WebSocket ws) {
        if (this.connectState == ConnectState.IDLE) {
            // Rdp is idle. Do nothing
        } else {
            boolean deviceIsDisconnected = this.device == null || !this.device.getDeviceId().equals(device.getDeviceId());
            if (deviceIsDisconnected) {
                // Not the current RDP device. Do nothing.
            } else {
                notifyDisconnected(device, 0);
            }
        }
    }

    @Override
    public void onWsMessage(DeviceBean device, WebSocket ws, String msg) {
        // Gson returns null for an empty message, and the check below treats that like a wrong
        // service id.
        WsData<RdpData> rdpInfo = new Gson().fromJson(msg, new TypeToken<WsData<RdpData>>() {
        }.getType());
        if (rdpInfo == null || rdpInfo.getData() == null || rdpInfo.getServiceId() != 1) {
            AppLog.debug(LOG_TAG, "onMessage, RDP error: " + msg);
            return;
        }

        RdpData rdpData = rdpInfo.getData();
        switch (rdpData.getCmd()) {
            case 0:
                AppLog.debug(LOG_TAG, "onMessage, RDP_CMD_TRIGGER" + " mConnectState:" + connectState);
                boolean isDeviceConnected = connectState == ConnectState.CONNECTED;
                // Refuses a trigger while a session is CONNECTING or CONNECTED, replying with cmd
                // 11 and error 275 (0x113, as logged). The reply carries this phone's device id,
                // as every other message does.
                if (isDeviceConnected || connectState == ConnectState.CONNECTING) {
                    AppLog.debug(LOG_TAG, "reject connection,Send error code cmd=11, errorCode=0x113(rdp in use)");
                    WsData<RdpData> errorInfo = new WsData<>("2", DeviceIdUtils.getDeviceId(context), 1,
                            new RdpData("2", 275, 0, 11));
                    connectionManager.sendMessageToSocket(ws, errorInfo);
                } else {
                    // IDLE and DISCONNECTING both accept the trigger.
                    connectRdp(device);
                }
                break;
            case 2:
                AppLog.debug(LOG_TAG, "onMessage, RDP connect");

                int port = rdpData.getPort();
                clientName = device.getDeviceName();
                // The host is the WebSocket peer's address and the port comes from the message;
                // user and password are the current RdpAuthSession values.
                ConnectionParams params = new ConnectionParams(
                        RdpAuthSession.getInstance().user,
                        RdpAuthSession.getInstance().pass, ws.getRemoteSocketAddress().getHostName(), port, clientName);

                // Entering CONNECTING again restarts the 60-second timeout from this point.
                setConnectState(ConnectState.CONNECTING);
                AppLog.debug(LOG_TAG, "notifyConnect, device = " + device);
                // The float window service is started once, before the listeners are told.
                AppLog.debug(LOG_TAG, "startRdp");
                // Without overlay permission the service is not started: a toast is shown through
                // the handler and a notification is posted, yet listeners still get onRdpStarted
                // below.
                if (Settings.canDrawOverlays(context)) {
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
                    Bundle bundle = new Bundle();
                    bundle.putString("CONNECT_VIA_BLE", params.address);
                    bundle.putInt("KEY_PORT", params.port);
                    bundle.putString("key_remote_device_name", params.token);
                    Intent intent = new Intent(context, FloatWindowService.class);
                    intent.putExtras(bundle);
                    context.startService(intent);
                } else {
                    AppLog.warn(LOG_TAG, "checkAlertWindowPermission");
                    handler.sendEmptyMessage(MSG_ALERT_WINDOW_PERMISSION);
                    DeviceUtils.showOverlayPermissionNotification(context,
                            R.string.summary_alert_window_permission_denied);
                }
                for (RdpListener listener : listeners) {
                    listener.onRdpStarted(device, params);
                }
                viewModel.progressLiveData.postValue(connectState);
                break;
            case 4:
                AppLog.debug(LOG_TAG, "onMessage, RDP disconnected");
                // Only the device is cleared; connectState and listeners are left unchanged.
                this.device = null;
                break;
            case 56:
                // Resolution updates go to listeners and to statusLiveData without any state
                // check.
                ResolutionInfo info = new ResolutionInfo(rdpData.getQuality(), rdpData.getResolutionX(),
                        rdpData.getResolutionY());
                AppLog.debug(LOG_TAG, "notifyResolutionUpdate, device = " + device + ", info = " + info);
                for (RdpListener listener : listeners) {
                    listener.onResolutionChanged(device, info);
                }
                viewModel.statusLiveData.postValue(info);
                break;
            default:
                break;
        }
    }

    @Override
    public int getServiceId() {
        // Matches the service-id checks in onGattResponse and onWsMessage and the id that
        // connectRdp sets on the device.
        return 1;
    }

    public void connectRdp(DeviceBean device) {
        AppLog.debug(LOG_TAG, "connectRdp");
        // Only a different device already holding the session blocks this; a repeat call for the
        // same device restarts the attempt and sends the credentials again.
        if (this.device != null && !this.device.getDeviceId().equals(device.getDeviceId())) {
            AppLog.debug(LOG_TAG, "Error! There is already a conecting/connected RDP device."
                    + ", state = " + this.connectState
                    + ", deviceId = " + this.device.getDeviceId());
            return;
        }

        // CONNECTING is set before the device is stored, which arms the 60-second timeout.
        setConnectState(ConnectState.CONNECTING);
        this.device = device;

        WebSocket conn = connectionManager.getValidWebSocket(device.getDeviceId());
        if (conn != null) {
            AppLog.debug(LOG_TAG, "startRdpConnectViaWs");
            setConnectState(ConnectState.CONNECTING);
            if (this.device == null) {
                // look up the device that owns this socket
                DeviceBean found = null;
                for (String key : connectionManager.webSockets.keySet()) {
                    if (connectionManager.webSockets.get(key) == conn) {
                        found = connectionManager.getDevice(key);
                        break;
                    }
                }
                this.device = found;
            }

            // Sends the current user and password to the peer under service id 1.
            WsData<UserPassword> passwordInfo = new WsData<>("2",
                    DeviceIdUtils.getDeviceId(context), 1, new UserPassword(
                    RdpAuthSession.getInstance().user, RdpAuthSession.getInstance().pass));
            connectionManager.sendMessageToSocket(conn, passwordInfo);
        } else {
            AppLog.debug("MotoConnectivityManager", "startRdpConnectViaBle, deviceId = " + device.getDeviceId());
            // With no live socket, the device is tagged with service id 1 and the connection
            // manager is asked to send it WebSocket server info.
            device.setServiceId(1);
            connectionManager.sendWsServerInfo(device, true);
        }
    }

    public void disconnectRdp(DeviceBean device) {
        AppLog.debug(LOG_TAG, "disconnectRdp");
        if (this.device == null || device == null) {
            AppLog.debug(LOG_TAG, "Device is null!");
            return;
        }

        if (!this.device.getDeviceId().equals(device.getDeviceId())) {
            AppLog.debug(LOG_TAG, "The device is not the current RDP device");
            return;
        }

        // Example: a CONNECTING session is not cut short here; only a CONNECTED one moves to
        // DISCONNECTING.
        if (this.connectState != ConnectState.CONNECTED) {
            AppLog.debug(LOG_TAG, "RDP is not connected. Current state = " + this.connectState);
            return;
        }
        setConnectState(ConnectState.DISCONNECTING);
        // Local client sessions are ended before the peer is told, and are ended even when no
        // socket is left to tell it.
        GlobalApp.disConnectAllSessions();
        WebSocket conn = connectionManager.getValidWebSocket(device.getDeviceId());
        // With no socket the state stays DISCONNECTING until a later event changes it.
        if (conn == null) {
            AppLog.debug(LOG_TAG, "conn is null");
            return;
        }

        WsData<UserPassword> info = new WsData<>("2", DeviceIdUtils.getDeviceId(context),
                1, new UserPassword(5));
        connectionManager.sendMessageToSocket(conn, info);
    }

    public final void notifyConnected(DeviceBean device) {
        AppLog.debug(LOG_TAG, "notifyConnected, device = " + device);
        // startTime is set only on the move into CONNECTED, so a repeat call keeps the original
        // start.
        if (this.connectState != ConnectState.CONNECTED) viewModel.startTime = SystemClock.elapsedRealtime();
        setConnectState(ConnectState.CONNECTED);

        // refresh credentials
        RdpAuthSession session = RdpAuthSession.getInstance();
        // After each connect the credentials become fresh random values, which the next connectRdp
        // sends.
        session.user = session.randomString(16);
        session.pass = session.randomString(16);

        for (RdpListener listener : listeners) {
            listener.onConnected(device);
        }

        viewModel.progressLiveData.postValue(connectState);
    }

    public final void notifyDisconnected(DeviceBean device, int reason) {
        AppLog.debug(LOG_TAG, "notifyDisconnected, device = " + device);
        // State is IDLE before listeners run, and the device is cleared only after them, so a
        // listener sees IDLE while the helper still holds the device.
        setConnectState(ConnectState.IDLE);
        for (RdpListener listener : listeners) {
            listener.onDisconnected(device, reason);
        }
        this.device = null;
        viewModel.progressLiveData.postValue(connectState);
        // startTime stays 0 until the next move into CONNECTED.
        viewModel.startTime = 0L;
    }

    public final void setConnectState(ConnectState state) {
        AppLog.debug(LOG_TAG, "setConnectState = " + state);
        // Example: IDLE to CONNECTING arms one timeout 60,000 ms out, and CONNECTING again
        // replaces it; CONNECTING to CONNECTED or IDLE removes it; other moves leave the handler
        // alone.
        if (state == ConnectState.CONNECTING) {
            handler.removeMessages(CONNECTING_TIMEOUT);
            handler.sendEmptyMessageDelayed(CONNECTING_TIMEOUT, 60 * 1000L);
        } else if (this.connectState == ConnectState.CONNECTING && state != this.connectState) {
            handler.removeMessages(CONNECTING_TIMEOUT);
        }
        this.connectState = state;
    }

    /**
     * Implementations receive events from the notify methods and from onWsMessage, called in
     * HashSet order.
     */
    public interface RdpListener {
        /**
         * Notify that RDP is connected
         */
        void onConnected(DeviceBean device);

        /**
         * Notify that RDP is disconnected
         */
        void onDisconnected(DeviceBean device, int errorNumber);

        /**
         * Notify the start of rdp
         */
        void onRdpStarted(DeviceBean device, ConnectionParams params);

        void onResolutionChanged(DeviceBean device, ResolutionInfo info);
    }

    /**
     * Carries quality and resolution from a cmd 56 message to listeners and to statusLiveData.
     */
    public static class ResolutionInfo {
        public int quality;
        public int resolutionX;
        public int resolutionY;

        public ResolutionInfo(int quality, int resolutionX, int resolutionY) {
            this.quality = quality;
            this.resolutionX = resolutionX;
            this.resolutionY = resolutionY;
        }

        @Override
        public String toString() {
            return "ResolutionInfo{" +
                    "quality=" + quality +
                    ", resolutionX=" + resolutionX +
                    ", resolutionY=" + resolutionY +
                    '}';
        }
    }


    /**
     * Only disconnectRdp enters DISCONNECTING, and after construction only notifyDisconnected
     * returns the state to IDLE.
     */
    public enum ConnectState {
        IDLE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }
}
