/*
 * Runs one small WebSocket server per pairing token and routes each accepted client's traffic into
 * the connectivity manager held in connectivityCallback. requestServerInfo queues server start-up
 * on a single-thread executor; each PairingServer then waits for its client's first message to
 * carry the matching token, and the handler closes a socket that sends no token within 20000 ms.
 * Verified messages are tied to a device id in the manager's webSockets map, answered with an OK
 * bean on first contact, and used to save or delete paired devices (service id 0) before being
 * passed to the listener registered for their service id. Closing the relevant socket removes its
 * device mapping, notifies listeners and posts handler message 1, which stops that server and
 * drops it from serverByToken.
 */
package com.motorola.zenvetra.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import app.connectivity.MotoConnectivityManager;
import app.connectivity.PairDataType;
import app.connectivity.RdpDataType;
import app.connectivity.RenamePairedDeviceTask;
import app.connectivity.WebSocketServerStarter;
import app.ble.broadcast.BleBroadcastHelper;
import app.ble.broadcast.DeviceNameUtils;
import app.db.PairedDevice;
import app.db.PairedDeviceDao;
import app.device.DiscoveryManager;
import app.device.UpdateBleNameTask;
import app.util.AppLog;
import app.util.CertificateGenerator;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;
import app.common.text.util.StringUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.bean.Device;
import com.motorola.zenvetra.connectivity.bean.OkBean;
import com.motorola.zenvetra.connectivity.bean.PairData;
import com.motorola.zenvetra.connectivity.bean.RdpData;
import com.motorola.zenvetra.connectivity.bean.RealIdBean;
import com.motorola.zenvetra.connectivity.bean.WsData;
import com.motorola.zenvetra.db.AppDatabase;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton from getInstance that holds live servers by token, cached ServerInfo by
 * service id, an executor for start-up and a Handler that sequences server shutdown and token
 * timeouts.
 */
public class MotoWebSocketManager {
    public static MotoWebSocketManager instance;
    public Context context;
    /**
     * Must hold a MotoConnectivityManager, because PairingServer casts it to that type in
     * onMessage and onClose; while it is null, closes still stop servers but messages are not
     * routed anywhere.
     */
    public ConnectivityCallback connectivityCallback;
    /**
     * Entries are removed only by handler message 1, so a server stays listed until a stop is
     * posted for its token; the concurrent map lets the server callbacks and the handler read and
     * change it.
     */
    public ConcurrentHashMap<String, PairingServer> serverByToken = new ConcurrentHashMap<>();
    // key:Integer, serviceId, value:ServerInfo
    public HashMap<Integer, ServerInfo> serverInfoById = new HashMap();
    /**
     * One thread, so WebSocketServerStarter tasks from requestServerInfo run strictly one after
     * another in the order they were requested.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Handler.removeMessages matches obj by identity, so onOpen cancels message 1 by
            // passing the same token String instance that was posted, and onMessage and onClose
            // cancel message 2 by passing the same WebSocket.
            int what = message.what;
            // 1: stop the server of the given token, 2: close a connection that sent no token in time
            if (what == 1) {
                String token = (String) message.obj;
                StringUtils.logWithTag("unused: ", token, "MotoWebSocketManager");
                PairingServer server = MotoWebSocketManager.this.serverByToken.get(token);
                if (server != null) {
                    AppLog.debug("MotoWebSocketManager", "stopServer: " + server.token);
                    // An exception from closing the streams or stopping the server is only
                    // printed; the map entry is still removed below.
                    try {
                        CertificateGenerator resources = server.socketResources;
                        CertificateGenerator.closeQuietly(resources.inputStream);
                        CertificateGenerator.closeQuietly(resources.outputStream);
                        server.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Removed even when no server was found, so a second stop message for the same
                // token does nothing.
                MotoWebSocketManager.this.serverByToken.remove(token);
            } else if (what == 2) {
                // Posted by onOpen 20000 ms after a socket opens, and cancelled in onMessage once
                // the token matches or in onClose.
                AppLog.debug("MotoWebSocketManager", "close websocket due to no token receives after 20s.");
                WebSocket connection = (WebSocket) message.obj;
                if (connection != null) {
                    connection.close();
                }
            }
        }
    };

    public interface ConnectivityCallback {
    }

    public interface ServerInfoCallback {
        void onServerInfo(ServerInfo serverInfo);
    }

    /**
     * Gson fills this from the data object of the client's first WsData message; its token must
     * equal the server's token.
     */
    public class TokenData {
        public String token;

        private TokenData() {
        }
    }

    /**
     * Describes a started server: service id, port, token, fingerprint and creation time in
     * elapsedRealtime milliseconds; cached in serverInfoById under its service id.
     */
    public class ServerInfo {
        private String fingerprint;
        private long bornTime;
        private int port;
        public String token;
        private int serviceId;

        public ServerInfo(int serviceId, int port, String token, String fp, long bornTime) {
            this.serviceId = serviceId;
            this.port = port;
            this.token = token;
            this.fingerprint = fp;
            this.bornTime = bornTime;
        }

        public String getToken() {
            return this.token;
        }

        public int getPort() {
            return this.port;
        }

        public String getFp() {
            return this.fingerprint;
        }

        /**
         * All three checks must pass: created less than 59000 ms ago, its token still maps to a
         * live server, and that server has no open sockets. Example: bornTime 1000 and now 50000
         * gives 49000 < 59000, so with the server present and 0 connections it is valid; one open
         * socket makes it invalid.
         */
        public boolean isValid() {
            if (SystemClock.elapsedRealtime() - this.bornTime < 59000) {
                PairingServer server = MotoWebSocketManager.this.serverByToken.get(this.token);
                if (server != null) {
                    Collection<WebSocket> connections = server.getConnections();
                    if (connections == null || connections.size() == 0) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder builder = StringUtils.newBuilder("ServerInfo{serviceId=");
            builder.append(this.serviceId);
            builder.append(", port=");
            builder.append(this.port);
            builder.append(", token='");
            builder.append(this.token);
            builder.append(", bornTime=");
            builder.append(this.bornTime);
            builder.append('}');
            return builder.toString();
        }
    }

    /**
     * One server per token that serves one verified client. connection stays null until a token
     * matches; connectedCount is sockets opened minus sockets closed; tokenVerified is set once
     * and never cleared.
     */
    public class PairingServer extends WebSocketServer {
        public WebSocket connection;
        public int connectedCount = 0;
        public int serviceId;
        public CertificateGenerator socketResources;
        public boolean tokenVerified = false;
        public String token;

        public PairingServer(String token, InetSocketAddress address, CertificateGenerator socketResources) {
            super(address);
            this.token = token;
            this.socketResources = socketResources;
        }

        @Override
        public void onStart() {
            AppLog.debug("MotoWebSocketServer", "onStart");
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Counted before the checks, so the decrement in onClose also balances sockets that
            // are rejected and closed here.
            this.connectedCount++;
            AppLog.debug("MotoWebSocketServer", "onOpen, token = " + this.token + ", mConnectedCnt = " + this.connectedCount);
            WebSocket webSocketConnection = this.connection;
            // Accepted while no client has verified, so several unverified sockets can be open
            // together. A pending stop for this token is cancelled and message 2 is scheduled so
            // this socket is closed after 20000 ms unless its token arrives first.
            if (webSocketConnection == null || conn == webSocketConnection) {
                MotoWebSocketManager.this.handler.removeMessages(1, this.token);
                Message message = Message.obtain();
                message.obj = conn;
                message.what = 2;
                MotoWebSocketManager.this.handler.sendMessageDelayed(message, 20000);
                return;
            }
            // Once a client has verified, any other socket is closed at once; its onClose is then
            // ignored because it differs from connection.
            conn.close();
            AppLog.warn("MotoWebSocketServer", "One server allows only one connection.");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            int i;
            StringBuilder builder = StringUtils.newBuilder("onClose, code = ");
            builder.append(code);
            builder.append(", reason = ");
            builder.append(reason);
            builder.append(", mConnectedCnt = ");
            // Decremented before logging, so the log shows the count left after this close.
            i = this.connectedCount - 1;
            this.connectedCount = i;
            builder.append(i);
            AppLog.debug("MotoWebSocketServer", builder.toString());
            WebSocket webSocketConnection = this.connection;
            // Before verification the server survives while other unverified sockets remain (count
            // above 0); after verification only the verified socket's close goes on to teardown.
            // When the count reaches 0 with no verified socket, teardown runs.
            if (webSocketConnection == null) {
                if (this.connectedCount > 0) {
                    AppLog.debug("MotoWebSocketServer", "onClose, there is still valid connection");
                    return;
                }
            } else if (!(webSocketConnection == null || conn == webSocketConnection)) {
                AppLog.debug("MotoWebSocketServer", "Invalid connection is closed. Ignore it.");
                return;
            }
            ConnectivityCallback callback = MotoWebSocketManager.this.connectivityCallback;
            if (callback != null) {
                MotoConnectivityManager connectivityManager = (MotoConnectivityManager) callback;
                // Linear search for the device id whose stored socket is this exact conn; the
                // first match is removed from webSockets and nonceIds, and deviceId stays null
                // when nothing matches.
                Iterator<String> iterator = connectivityManager.webSockets.keySet().iterator();
                String deviceId;
                while (true) {
                    if (!iterator.hasNext()) {
                        deviceId = null;
                        break;
                    }
                    deviceId = iterator.next();
                    if (connectivityManager.webSockets.get(deviceId) == conn) {
                        StringUtils.logWithTag("removeWebSocket, deviceId = ", deviceId, "MotoConnectivityManager");
                        connectivityManager.webSockets.remove(deviceId);
                        connectivityManager.nonceIds.remove(deviceId);
                        break;
                    }
                }
                DeviceBean device = connectivityManager.getDevice(deviceId);
                // A bean holding only the id is built when the manager has none, so listeners hear
                // about every mapped socket; with no matching id and no bean from getDevice, no
                // listener is told.
                if (device == null && deviceId != null) {
                    device = new DeviceBean(deviceId);
                }
                if (device != null) {
                    AppLog.debug("MotoConnectivityManager", "notifyOnClose");
                    for (MotoConnectivityManager.ConnectivityListener listener : connectivityManager.listeners.values()) {
                        if (listener != null) {
                            listener.onWsDisconnected(device, conn);
                        }
                    }
                }
            }
            // Stops this server through handler message 1, so one server never outlives the close
            // of its relevant socket, and cancels this socket's pending token timeout.
            MotoWebSocketManager.this.handler.sendMessage(MotoWebSocketManager.this.handler.obtainMessage(1, this.token));
            MotoWebSocketManager.this.handler.removeMessages(2, conn);
        }

        @Override
        public void onMessage(WebSocket conn, String msg) {
            String corrMsg = msg;
            // Until verified, every message is read as a token message. A match pins connection,
            // cancels the timeout and drops the cached ServerInfo for this service id only if it
            // still carries this token; missing data or a different token closes the socket. After
            // a match there is no return, so the same message is also routed below.
            if (!this.tokenVerified) {
                WsData<TokenData> wsTokenData = new Gson().fromJson(corrMsg, new TypeToken<WsData<TokenData>>() {
                }.getType());
                if (!(wsTokenData == null || wsTokenData.getData() == null || !this.token.equals(wsTokenData.getData().token))) {
                    this.tokenVerified = true;
                    this.connection = conn;
                    MotoWebSocketManager.this.handler.removeMessages(2, conn);
                    MotoWebSocketManager manager = MotoWebSocketManager.this;
                    ServerInfo info = manager.serverInfoById.get(this.serviceId);
                    if (info != null && this.token.equals(info.token)) {
                        AppLog.debug("MotoWebSocketManager", "removeCacheServerInfo, " + info);
                        manager.serverInfoById.remove(Integer.valueOf(this.serviceId));
                    }
                }
                if (!this.tokenVerified) {
                    conn.close();
                    AppLog.warn("MotoWebSocketServer", "onMessage, invalid token, close connection");
                    return;
                }
            }
            ConnectivityCallback callback = MotoWebSocketManager.this.connectivityCallback;
            if (callback != null) {
                MotoConnectivityManager connectivityManager = (MotoConnectivityManager) callback;
                AppLog.debug("MotoConnectivityManager", "onMessage, msg = " + msg);
                WsData wsData = new Gson().fromJson(msg, WsData.class);
                int msgServiceId = wsData.getServiceId();
                String msgDeviceId = wsData.getDeviceId();
                // Finds the device id this socket is already stored under; the loop ends on the
                // first match, or with null once all keys are checked.
                Iterator<String> iterator = connectivityManager.webSockets.keySet().iterator();
                String deviceId;
                do {
                    if (!iterator.hasNext()) {
                        deviceId = null;
                        break;
                    }
                    deviceId = iterator.next();
                } while (connectivityManager.webSockets.get(deviceId) != conn);
                int openServiceId = -1;
                boolean newConnection = false;
                // If the socket is already stored under an id other than the one the message
                // names, the stored id wins and the last "deviceId":"..." value in the raw text is
                // rewritten. Example: stored A, msg {"deviceId":"B"}: startPos moves 12 characters
                // past the key, endPos finds the closing quote, and corrMsg becomes
                // {"deviceId":"A"}. If the key or closing quote is missing, corrMsg keeps the
                // original text.
                if (deviceId != null && !deviceId.equals(msgDeviceId)) {
                    AppLog.debug("MotoConnectivityManager", "server nonce deviceId is changed, ignore it!");
                    // Put the deviceId this connection is saved under back into the raw message
                    int startPos = msg.lastIndexOf("\"deviceId\":\"");
                    if (startPos == -1) {
                        AppLog.debug("MotoConnectivityManager", "replaceDeviceId, startPos -1");
                    } else {
                        startPos += 12;
                        int endPos = msg.indexOf("\"", startPos);
                        if (endPos == -1) {
                            AppLog.debug("MotoConnectivityManager", "replaceDeviceId, endPos -1");
                        } else {
                            corrMsg = new StringBuffer().append(msg.substring(0, startPos)).append(deviceId)
                                    .append(msg.substring(endPos)).toString();
                        }
                    }
                    StringUtils.logWithTag("[Modified] onMessage, msg = ", corrMsg, "MotoConnectivityManager");
                } else {
                    // With no stored id, or a matching one, the message's own id is used.
                    deviceId = msgDeviceId;
                }
                // The first message that ties this socket to this id stores it, which marks it
                // new; only then is the OK bean sent, carrying the local id, device info, name and
                // whether the peer is paired. Send failures are only logged.
                if (connectivityManager.webSockets.get(deviceId) != conn) {
                    StringUtils.logWithTag("saveWebSocket, deviceId = ", deviceId, "MotoConnectivityManager");
                    connectivityManager.webSockets.put(deviceId, conn);
                    newConnection = true;
                }
                if (newConnection) {
                    AppLog.debug("MotoConnectivityManager", "sendOk");
                    OkBean okBean = new OkBean(DeviceIdUtils.getDeviceId(connectivityManager.context),
                            BleBroadcastHelper.getLocalDeviceInfo(connectivityManager.context),
                            DeviceNameUtils.getDeviceName(connectivityManager.context),
                            CommonUtils.isDevicePaired(connectivityManager.context, deviceId));
                    try {
                        conn.send(new Gson().toJson(okBean));
                    } catch (Exception e) {
                        StringUtils.logException("sendOk error: ", e, "MotoConnectivityManager");
                    }
                }
                // Service id 0 carries pair commands. The real device id is recorded in nonceIds
                // under the connection's id, and sn falls back to it when empty. cmd 1 and cmd 2
                // return here, so they never reach the per-service listener; any other cmd falls
                // through to the generic handling below.
                if (msgServiceId == 0) {
                    WsData pairData = new Gson().fromJson(corrMsg, new PairDataType(connectivityManager).getType());
                    if (pairData != null && pairData.getData() != null) {
                        AppLog.debug("MotoConnectivityManager", StringUtils.newBuilder("wsPairData:").append(pairData.toString()).toString());
                        int cmd = ((PairData) pairData.getData()).getCmd();
                        PairedDeviceDao dao = AppDatabase.getInstance(connectivityManager.context).getDao();
                        Device device = ((PairData) pairData.getData()).getDevice();
                        String realDeviceId = device.getRealDeviceId();
                        connectivityManager.nonceIds.put(deviceId, realDeviceId);
                        String sn = device.getSn();
                        if (TextUtils.isEmpty(sn)) {
                            sn = realDeviceId;
                        }
                        if (cmd == 1) {
                            PairedDevice pairedDevice = new PairedDevice(realDeviceId, device.getKey(), device.getDeviceName(),
                                    System.currentTimeMillis(), deviceId, sn);
                            AppLog.debug("MotoConnectivityManager", "pairedDevice:" + pairedDevice);
                            // Lookup by sn decides insert or update, so re-pairing a device with
                            // the same sn replaces its row instead of adding one.
                            if (dao.findBySn(sn) == null) {
                                AppLog.debug("MotoConnectivityManager", "insert pairedDevice");
                                dao.insert(pairedDevice);
                            } else {
                                AppLog.debug("MotoConnectivityManager", "update pairedDevice");
                                dao.update(pairedDevice);
                            }
                            DiscoveryManager discoveryManager = DiscoveryManager.getInstance(connectivityManager.context);
                            AppLog.debug("R4ADiscoveryManager", "updateBleDeviceName");
                            // After saving, the BLE name update is queued on the discovery
                            // executor and the local real id and name are sent back.
                            discoveryManager.executor.submit(new UpdateBleNameTask(discoveryManager, pairedDevice));
                            AppLog.debug("MotoConnectivityManager", "sendRealDeviceId");
                            RealIdBean realIdBean = new RealIdBean(DeviceIdUtils.getDeviceId(connectivityManager.context),
                                    DeviceNameUtils.getDeviceName(connectivityManager.context));
                            try {
                                conn.send(new Gson().toJson(realIdBean));
                            } catch (Exception e) {
                                StringUtils.logException("sendRealDeviceId error: ", e, "MotoConnectivityManager");
                            }
                            DeviceBean knownDevice = connectivityManager.getDevice(deviceId);
                            // Listeners get onDeviceChanged only for a device already known whose
                            // name in this pair message differs from the stored one.
                            if (knownDevice != null && !Objects.equals(knownDevice.getDeviceName(), device.getDeviceName())) {
                                AppLog.debug("MotoConnectivityManager",
                                        StringUtils.newBuilder("RF name changed: ").append(device.getDeviceName()).toString());
                                knownDevice.setDeviceName(device.getDeviceName());
                                AppLog.debug("MotoConnectivityManager", "notifyOnDeviceChanged");
                                for (MotoConnectivityManager.ConnectivityListener listener : connectivityManager.listeners.values()) {
                                    if (listener != null) {
                                        listener.onDeviceChanged(knownDevice);
                                    }
                                }
                            }
                            return;
                        }
                        if (cmd == 2) {
                            AppLog.debug("MotoConnectivityManager", "The server request us to delete key.");
                            // Deletes only when a row with this real id exists; either way the
                            // message is not passed on.
                            if (dao.findByDeviceId(realDeviceId) != null) {
                                dao.deleteByDeviceId(realDeviceId);
                                AppLog.debug("MotoConnectivityManager", "Deleted from paired list: " + deviceId);
                            }
                            return;
                        }
                    }
                }
                DeviceBean deviceBean = connectivityManager.getDevice(deviceId);
                // Device info is rebuilt for a new socket or an unknown device. A fresh bean
                // replaces any earlier one and is stored in deviceStore only if the message holds
                // a device object; otherwise it lives only for this message.
                if (newConnection || deviceBean == null) {
                    AppLog.debug("MotoConnectivityManager", "onMessage, get device info");
                    deviceBean = new DeviceBean(deviceId);
                    WsData rdpData = new Gson().fromJson(corrMsg, new RdpDataType(connectivityManager).getType());
                    if (rdpData != null && rdpData.getData() != null) {
                        Device device = ((RdpData) rdpData.getData()).getDevice();
                        if (device != null) {
                            AppLog.debug("MotoConnectivityManager",
                                    StringUtils.newBuilder("get deivce name: ").append(device.getDeviceName()).toString());
                            deviceBean.setDeviceName(device.getDeviceName());
                            deviceBean.setRealDeviceId(device.getRealDeviceId());
                            AppLog.debug("MotoConnectivityManager", "get deivce real ID: " + device.getRealDeviceId());
                            deviceBean.setDeviceOs(device.getOs());
                            deviceBean.setDeviceType(device.getType());
                            deviceBean.setCapabilities(device.getCap());
                            deviceBean.setSku(device.getSku());
                            deviceBean.setServiceVersions(((RdpData) rdpData.getData()).getServiceVersions());
                            connectivityManager.deviceStore.devices.put(deviceBean.getDeviceId(), deviceBean);
                            String deviceName = deviceBean.getDeviceName();
                            if (deviceName != null) {
                                // Renaming the paired entry runs on the manager's executor and
                                // only when a name was received.
                                connectivityManager.executor.execute(new RenamePairedDeviceTask(connectivityManager, deviceBean, deviceName));
                            }
                        }
                    }
                }
                // Set from the message, then replaced for new sockets by the service id of the
                // server whose verified socket is conn, or -1 when no server's connection matches.
                deviceBean.setServiceId(msgServiceId);
                if (newConnection) {
                    for (PairingServer server : connectivityManager.webSocketManager.serverByToken.values()) {
                        if (conn == server.connection) {
                            openServiceId = server.serviceId;
                            break;
                        }
                    }
                    deviceBean.setServiceId(openServiceId);
                    boolean secure = true;
                    // Only service 2 sockets count as secure when the peer is paired; all other
                    // services are reported secure.
                    if (openServiceId == 2) {
                        secure = CommonUtils.isDevicePaired(connectivityManager.context, deviceBean.getDeviceId());
                        AppLog.debug("MotoConnectivityManager", "notifyOnOpen, isPaired = " + secure);
                    }
                    AppLog.debug("MotoConnectivityManager", "notifyOnOpen, isSecure = " + secure);
                    for (MotoConnectivityManager.ConnectivityListener listener : connectivityManager.listeners.values()) {
                        if (listener != null) {
                            listener.onWsConnected(deviceBean, conn, secure);
                        }
                    }
                }
                // Only the listener registered under the message's service id receives it, with
                // the possibly rewritten text.
                MotoConnectivityManager.ConnectivityListener listener = connectivityManager.listeners.get(msgServiceId);
                AppLog.debug("MotoConnectivityManager", "notifyRemoteMsg:" + listener);
                if (listener != null) {
                    listener.onWsMessage(deviceBean, conn, corrMsg);
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // Errors are only logged; socket cleanup and server shutdown are left to onClose.
            AppLog.warn("MotoWebSocketServer", "onError, ex = " + ex);
        }
    }

    public MotoWebSocketManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked lazy creation; the context from the first call is kept and later contexts are
     * ignored.
     */
    public static final MotoWebSocketManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MotoWebSocketManager.class) {
                if (instance == null) {
                    instance = new MotoWebSocketManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Queues a WebSocketServerStarter with this service id and callback on the single-thread
     * executor and returns at once, so requests are handled in order off the caller's thread.
     */
    public void requestServerInfo(int serviceId, ServerInfoCallback callback) {
        this.executor.execute(new WebSocketServerStarter(this, serviceId, callback));
    }
}
