/*
 * Process-wide coordinator for local-network peer links: while the phone has a Wi-Fi address on a
 * non-open network it runs a WebSocket server and mDNS discovery, and it tears both down when the
 * address goes away. networkReceiver feeds refreshNetworkState, which keeps networkId and wifiOpen
 * current and drives discoverServices, startServer, stopServer and stopServiceDiscovery. Found and
 * lost devices fan out to wifiListeners, incoming socket messages to messageListeners.
 * sendToDevice reuses a server-side connection, reuses the single client socket, or opens a new
 * wss client socket whose trust manager is built from the device bean.
 */
package app.mdns.gatt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.HandlerThread
import android.text.TextUtils
import app.util.AppLog
import app.util.CommonUtils
import app.util.WifiUtils
import com.motorola.zenvetra.application.GlobalApp
import com.motorola.zenvetra.beans.DeviceBean
import com.motorola.readyforassist.mdns.NsdReadyForDevice
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class MdnsManager(var context: Context) : MdnsDiscoveryManager.DiscoveryCallback,
    WsMessageListener {
    companion object {
        private const val TAG = "R4AMdnsManager"

        var instance: MdnsManager? = null
        /**
         * Double-checked creation: the outer test skips the lock once built, the inner one stops
         * two racing callers from both constructing; the application context is stored so the
         * singleton holds no activity.
         */
        @JvmStatic
        fun getInstance(context: Context): MdnsManager {
            if (instance == null) {
                synchronized(MdnsManager::class.java) {
                    if (instance == null) {
                        instance = MdnsManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Observers of found and lost devices; onDeviceFound and onDeviceLost lock this list while
     * iterating, so code that adds or removes entries should take the same lock.
     */
    @JvmField
    val wifiListeners =
        ArrayList<DeviceCallback>()
    /**
     * Receivers of incoming socket messages, fed by onBinaryMessage and onTextMessage, which lock
     * this list while iterating.
     */
    @JvmField
    val messageListeners = ArrayList<WsMessageListener>()
    @JvmField
    val wsServer = WsGattServerManager(context)
    @JvmField
    val discoveryManager: MdnsDiscoveryManager = MdnsDiscoveryManager(context)
    var wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    var wifiStatus = WifiUtils.getInstance(context)
    /**
     * When true, refreshNetworkState reruns discoverServices each time a new or changed network
     * address is seen.
     */
    @JvmField
    var discoveryRequested = false
    /**
     * Current Wi-Fi IP address, or null when there is no usable Wi-Fi; isConnected is only a
     * non-empty test on it.
     */
    var networkId: String? = null
    /**
     * Guards startServer and stopServer so each acts once per cycle, and gates changeDeviceId.
     */
    var serverRunning = false
    /**
     * Notified through notifyChangeListeners whenever networkId gains, changes or loses a value;
     * unlike the other lists it is iterated without a lock.
     */
    @JvmField
    val changeListeners =
        ArrayList<NetworkStatusListener>()
    /**
     * True while the network counts as open or there is none; it starts true, so neither the
     * server nor discovery starts before the network has been checked.
     */
    var wifiOpen = true

    /**
     * Wi-Fi state and network state broadcasts both lead to the same full refresh; any other
     * action is only logged.
     */
    val networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }
            val action = intent.action
            when (action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    AppLog.d(
                        TAG,
                        "mNetworkReceiver:$action"
                    )
                    refreshNetworkState()
                }

                else -> {
                    AppLog.w(
                        TAG,
                        "receive action invalid: $action"
                    )
                }
            }
        }
    }

    /**
     * Registers for the two Wi-Fi broadcasts and then refreshes once, so state is correct at
     * creation even before any broadcast arrives.
     */
    init {
        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        context.registerReceiver(networkReceiver, filter)
        refreshNetworkState()
    }

    interface DeviceCallback {
        fun onDeviceFound(device: NsdReadyForDevice)
        fun onDeviceLost(device: NsdReadyForDevice)
    }

    /**
     * Relays each lost or found device from MdnsDiscoveryManager to every listener, holding the
     * list lock for the whole loop.
     */
    override fun onDeviceLost(device: NsdReadyForDevice) {
        synchronized(wifiListeners) {
            for (listener in wifiListeners) {
                listener.onDeviceLost(device)
            }
        }
    }

    override fun onDeviceFound(device: NsdReadyForDevice) {
        synchronized(wifiListeners) {
            for (listener in wifiListeners) {
                listener.onDeviceFound(device)
            }
        }
    }


    /**
     * Incoming frames from server or client sockets are fanned out to messageListeners;
     * startServer registers this object as the listener on both.
     */
    override fun onBinaryMessage(id: String?, bytes: ByteArray?) {
        synchronized(messageListeners) {
            for (listener in messageListeners) {
                listener.onBinaryMessage(id, bytes)
            }
        }
    }

    override fun onTextMessage(id: String?, text: String?) {
        synchronized(messageListeners) {
            for (listener in messageListeners) {
                listener.onTextMessage(id, text)
            }
        }
    }


    /**
     * Restarts the WebSocket server on its handler thread, but only while the server runs, an
     * address exists and the network is not open; otherwise it returns with nothing done.
     */
    fun changeDeviceId() {
        AppLog.d(TAG, "changeDeviceId start:$serverRunning")
        if (!serverRunning || !isConnected()) {
            return
        }
        if (wifiOpen) {
            return
        }
        AppLog.d("WsGattServerManager", "changeDeviceId")
        wsServer.handler.post(ServerRestartTask(wsServer))
    }

    fun discoverServices() {
        // Below API level 31 the open-network flag is read again before use; from 31 on the value
        // cached by refreshNetworkState is used. Discovery starts only on a connected, non-open
        // network, and this object joins the discovery callbacks at most once.
        if (Build.VERSION.SDK_INT < 31) {
            wifiOpen = wifiStatus.isOpenNetwork()
            AppLog.d(TAG, "discoveryServicesInternal recheck open wifi:$wifiOpen")
        }
        AppLog.d(TAG, "discoveryServicesInternal isOpenWifi:$wifiOpen")
        if (isConnected() && !wifiOpen) {
            synchronized(
                discoveryManager.callbacks
            ) {
                if (!discoveryManager.callbacks.contains(this)) {
                    discoveryManager.callbacks.add(this)
                }
            }
            AppLog.d("R4MdnsDiscoveryManager", "discoverServices")
            // restartPending is raised before discovery starts, and stopServiceDiscovery clears it
            // again.
            discoveryManager.restartPending = true
            discoveryManager.startDiscovery()
        } else {
            AppLog.d(TAG, "discoveryServicesInternal wifi not connected or is openWifi")
        }
    }

    interface NetworkStatusListener {
        fun onChanged()
    }

    fun isConnected(): Boolean {
        return !TextUtils.isEmpty(networkId)
    }

    /**
     * Recomputes network state from WifiManager. With Wi-Fi on and a non-zero IP, a new or changed
     * address updates networkId and wifiOpen, reruns discovery if requested and notifies listeners
     * once; losing the address or Wi-Fi clears networkId, marks the network open and notifies. An
     * unchanged address notifies nobody.
     */
    fun refreshNetworkState() {
        if (wifiManager.isWifiEnabled) {
            val connectionInfo = wifiManager.connectionInfo
            AppLog.d(TAG, "WifiNet:" + (connectionInfo != null && connectionInfo.ipAddress != 0))
            if (connectionInfo != null && connectionInfo.ipAddress != 0) {
                val id = CommonUtils.getWifiIpAddress(context)
                if (TextUtils.isEmpty(networkId) || networkId != id) {
                    networkId = id
                    wifiOpen = wifiStatus.isOpenNetwork()
                    AppLog.d(TAG, "openNetwork:$wifiOpen")
                    if (discoveryRequested) {
                        AppLog.d(TAG, "onWifiStateChanged discovery")
                        discoverServices()
                    }
                    notifyChangeListeners()
                }
                // Reassigns the same id, so an unchanged address leaves everything as it was.
                networkId = id
            } else if (!TextUtils.isEmpty(networkId)) {
                networkId = null
                wifiOpen = true
                notifyChangeListeners()
            }
        } else if (!TextUtils.isEmpty(networkId)) {
            networkId = null
            wifiOpen = true
            notifyChangeListeners()
        }
        // Runs on every call: no address stops discovery and the server, while an address starts
        // the server only if the device is set visible and the app is in the foreground;
        // startServer itself returns early if already running.
        if (TextUtils.isEmpty(networkId)) {
            stopServiceDiscovery()
            stopServer()
        } else {
            if (CommonUtils.isDeviceVisible(GlobalApp.appContext)) {
                if (GlobalApp.inForeground) {
                    startServer()
                }
            }
        }
    }

    /**
     * Sends one binary payload to a device and reports through callback directly on each path,
     * except when a new client socket is opened, where WsConnectRequest carries the callback and
     * data on to the socket listener.
     */
    fun sendToDevice(
        deviceBean: DeviceBean,
        data: ByteArray,
        callback: SendCallback
    ) {
        val id = deviceBean.getHostIp()
        // Prefers a connection the device opened to this phone's server, looked up by the device's
        // host IP.
        if (!wsServer.isConnected(id)) {
            AppLog.d(TAG, "no opened ws, device: $deviceBean")
            val wsManager = discoveryManager.wsClientManager
            // The single client socket is reused only if it is open to this same host; otherwise a
            // new one is needed.
            if (TextUtils.isEmpty(wsManager.hostIp) || wsManager.hostIp != id
                || wsManager.webSocket == null
            ) {
                // device not connected
                if (deviceBean.getPort() <= 0 || TextUtils.isEmpty(deviceBean.certFingerPrint)) {
                    // A port of zero or less, or an empty certificate fingerprint, fails at once,
                    // before any socket work.
                    callback.onFailure(id, 401, "invalid port or fp")
                    return
                }
                // Bundles callback and payload for the socket listener, so the outcome of a fresh
                // connection is left to that listener.
                val request = WsConnectRequest(
                    this,
                    deviceBean,
                    callback,
                    null,
                    data
                )
                // There is only one client socket; if one is connecting or open to another host,
                // this send fails as busy instead of waiting.
                if (wsManager.connecting || wsManager.webSocket != null) {
                    AppLog.w(
                        "WsGattClientManager",
                        "setupWS bRequesting:" + wsManager.connecting + " mWebSocket " + (if (wsManager.webSocket == null) "is null" else "not null")
                    )
                    callback.onFailure(id, 401, "websocket busy")
                } else if (deviceBean.getHostIp().startsWith("fe80") ||
                    deviceBean.getHostIp().startsWith(":")
                ) {
                    // Addresses starting with fe80 or with a colon are refused with a 401 failure.
                    AppLog.w(
                        "WsGattClientManager",
                        "setupWS ipv6:" + deviceBean.getHostIp()
                    )
                    callback.onFailure(id, 401, "ipv6 not supported")
                } else {
                    // connecting is raised before the asynchronous connect so a second send sees
                    // the socket as busy.
                    wsManager.connecting = true
                    val wsUrl = String.format(
                        Locale.ENGLISH,
                        "wss://%s:%d/readyfor/mdns",
                        deviceBean.getHostIp(), deviceBean.getPort()
                    )
                    AppLog.d("WsGattClientManager", "setupWebSocket , wsUrl:$wsUrl")
                    val httpRequest: Request = Request.Builder().url(wsUrl).build()
                    val trustManager: CertFingerprintTrustManager =
                        CertFingerprintTrustManager(wsManager, deviceBean)
                    val hostnameVerifier: AcceptAllHostnameVerifier =
                        AcceptAllHostnameVerifier(wsManager)
                    val builderRaw: OkHttpClient.Builder = OkHttpClient.Builder()
                    var socketFactory: SSLSocketFactory? = null
                    try {
                        // The TLS context uses the AndroidOpenSSL provider and only the trust
                        // manager built from the device bean, with no client key.
                        val sslContext =
                            SSLContext.getInstance("TLS", "AndroidOpenSSL")
                        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
                        socketFactory = sslContext.socketFactory
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                    builderRaw.sslSocketFactory(socketFactory!!, trustManager)
                    builderRaw.hostnameVerifier(hostnameVerifier)
                    // Connect, read and write each time out after 20 seconds, and Proxy.NO_PROXY
                    // makes the connection go direct, bypassing any system proxy.
                    builderRaw.connectTimeout(20, TimeUnit.SECONDS)
                    builderRaw.readTimeout(20, TimeUnit.SECONDS)
                    builderRaw.writeTimeout(20, TimeUnit.SECONDS)
                    builderRaw.proxy(Proxy.NO_PROXY)
                    val client: OkHttpClient = builderRaw.build()
                    val listener = WsClientListener(
                        wsManager, request, deviceBean.getHostIp()
                    )
                    // newWebSocket connects asynchronously; the listener receives the open,
                    // message and failure events together with the pending request.
                    client.newWebSocket(httpRequest, listener)
                }
            } else {
                // Reuses the open client socket; text is null so the bytes go out as a binary
                // frame.
                sendData(id, null, data, callback)
            }
        } else {
            AppLog.d(TAG, "found ws")
            // already opened ,send with opened ws
            var sendResult = true
            // Checked again because the connection can close between the two tests; a closed one
            // counts as a failed send.
            if (wsServer.isConnected(id)) {
                val connection = wsServer.connections[id]
                try {
                    connection!!.send(data)
                    // restart the delayed message 1 for this host
                    wsServer.handler.removeMessages(1, id.intern())
                    // Each send pushes this host's message 1 back to 20000 ms from now; the id is
                    // interned because removeMessages matches obj by identity, so equal strings
                    // must be the same object.
                    val message = wsServer.handler.obtainMessage(1)
                    message.obj = id.intern()
                    wsServer.handler.sendMessageDelayed(message, 20000L)
                } catch (e2: Exception) {
                    AppLog.e("WsGattServerManager", "send", e2)
                    sendResult = false
                }
            } else {
                sendResult = false
            }
            if (sendResult) {
                callback.onSuccess(id)
            } else {
                callback.onFailure(id, 401, "websocket server send msg failure")
            }
        }
    }

    /**
     * Sends over the single client socket: a non-empty text goes as a text frame, otherwise data
     * goes as a binary frame. OkHttp's send returns false when it cannot enqueue, and a missing
     * socket also counts as failure; both end in a 401 failure.
     */
    fun sendData(id: String?, text: String?, data: ByteArray, callback: SendCallback) {
        var sendSuccess = false
        if (TextUtils.isEmpty(text)) {

            val webSocket = discoveryManager.wsClientManager.webSocket
            if (webSocket != null) {
                val byteString = ByteString.of(*data)
                sendSuccess = webSocket.send(byteString)
            } else {
                AppLog.d("WsGattClientManager", "sendData: mWebSocket is null")
            }
        } else {
            val webSocket = discoveryManager.wsClientManager.webSocket
            if (webSocket != null) {
                sendSuccess = webSocket.send(text!!)
            } else {
                AppLog.d("WsGattClientManager", "sendData: mWebSocket is null")
            }
        }
        if (sendSuccess) {
            callback.onSuccess(id)
        } else {
            callback.onFailure(id, 401, "send failed")
        }
    }

    interface SendCallback {
        fun onSuccess(id: String?)
        fun onFailure(id: String?, errCode: Int, msg: String?)
    }

    /**
     * Starts once per cycle and only on a connected, non-open network: it builds a fresh handler
     * thread and handler for the server, posts the start task, and registers this object for
     * server and client messages.
     */
    fun startServer() {
        if (serverRunning) {
            return
        }
        if (Build.VERSION.SDK_INT < 31) {
            wifiOpen = wifiStatus.isOpenNetwork()
            AppLog.d(TAG, "start recheck open wifi:$wifiOpen")
        }
        AppLog.d(TAG, "start isOpenWifi:$wifiOpen")
        if (isConnected() && !wifiOpen) {
            serverRunning = true
            // the websocket server runs on its own looper thread
            wsServer.handlerThread = HandlerThread("MdnsWsServer")
            wsServer.handlerThread.start()
            wsServer.handler = WsTimeoutHandler(wsServer, wsServer.handlerThread.looper)
            wsServer.handler.post(ServerStartTask(wsServer))
            synchronized(wsServer.listeners) {
                wsServer.listeners.add(this)
            }
            discoveryManager.wsClientManager.listener = this
        } else {
            AppLog.d(TAG, "startServer wifi not connected or is openWifi")
        }
    }

    fun stopServer() {
        if (!serverRunning) {
            return
        }
        serverRunning = false
        AppLog.d(TAG, "stop")
        AppLog.d("WsGattServerManager", "stopServer")
        // The stop task is posted before quitSafely, which still runs messages already due, so the
        // stop task runs before the looper ends; then this object is unregistered from both
        // sockets.
        wsServer.handler.post(ServerStopTask(wsServer))
        wsServer.handlerThread.quitSafely()
        synchronized(wsServer.listeners) {
            wsServer.listeners.remove(this)
        }
        discoveryManager.wsClientManager.listener = null
    }

    /**
     * Clears restartPending first, stops discovery, drops pending message 2, reports every known
     * device as lost before clearing the map, and detaches this object so no later found or lost
     * events reach wifiListeners.
     */
    fun stopServiceDiscovery() {
        AppLog.d("R4MdnsDiscoveryManager", "stopServiceDiscovery")
        discoveryManager.restartPending = false
        discoveryManager.stopDiscovery()
        discoveryManager.handler.removeMessages(2)
        synchronized(discoveryManager.devicesByName) {
            for (device in discoveryManager.devicesByName.values) {
                discoveryManager.notifyDeviceLost(device)
            }
            discoveryManager.devicesByName.clear()
        }
        synchronized(discoveryManager.callbacks) {
            discoveryManager.callbacks.remove(this)
        }
    }

    fun notifyChangeListeners() {
        for (listener in changeListeners) {
            listener.onChanged()
        }
    }
}
