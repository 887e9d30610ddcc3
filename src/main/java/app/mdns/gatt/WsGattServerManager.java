/*
 * Runs a TLS websocket server and relays its clients' messages to registered listeners, alongside
 * an MdnsServiceRegistrar. generateKeyMaterial produces the certificate and key that
 * createSocketFactory turns into an SSL server factory, and getFreePort picks the listening port.
 * WsServerHandler records open connections in connections, keyed by the remote host string, and
 * isConnected reads that map. Only clients on the /readyfor/mdns path are kept: others are closed
 * with code 403 on open and on every message. Text and binary frames go, with the sender's host,
 * to each WsMessageListener while the listeners list is locked.
 */
package app.mdns.gatt;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import app.util.AppLog;
import app.util.CertificateGenerator;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketServerFactory;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class WsGattServerManager {
    private static final String TAG = "WsGattServerManager";
    public WsServerHandler server;
    public int port;
    public InetAddress address;
    public String serverFingerprint;
    public Handler handler;
    public HandlerThread handlerThread;
    public final MdnsServiceRegistrar registrar;
    public final List<WsMessageListener> listeners = new ArrayList<>();
    /**
     * Keyed by host string, so a second connection from the same address replaces the first.
     */
    public final Map<String, WebSocket> connections = new HashMap<>();
    public Context context;

    public WsGattServerManager(Context context) {
        this.context = context;
        registrar = new MdnsServiceRegistrar(context);
    }

    /**
     * Returns null when generation throws, so callers must check before passing the result to
     * createSocketFactory.
     */
    public final CertificateGenerator generateKeyMaterial() {
        CertificateGenerator cs = null;
        try {
            AppLog.debug(TAG, "autoGenKeyAndCrt start");
            cs = new CertificateGenerator("mdnsws", context.getFilesDir().getAbsolutePath());
            AppLog.debug(TAG, "autoGenKeyAndCrt end");
        } catch (Exception e) {
            AppLog.debug(TAG, "autoGenKeyAndCrt Exception" + e.toString());
        }
        return cs;
    }

    /**
     * Makes up to 30 attempts. Each picks a port in 40000 to 59999 and probes it by binding and
     * closing a ServerSocket; the first port that binds is returned. If every attempt fails, it
     * returns a random port that was never probed.
     */
    public final int getFreePort() {
        int testTime = 0;
        while (testTime++ < 30) {
            try {
                int freePort = new Random().nextInt(20000) + 40000;
                new ServerSocket(freePort).close();
                return freePort;
            } catch (Exception e) {
                AppLog.debug(TAG, "getFreePort: error = " + e);
            }
        }
        return new Random().nextInt(20000) + 40000;
    }

    /**
     * Stores the certificate and private key as a one-certificate chain in an in-memory BKS
     * keystore, wraps it in an X509 key manager and builds a TLS context from the AndroidOpenSSL
     * provider. Any failure is logged and returns null.
     */
    public final WebSocketServerFactory createSocketFactory(CertificateGenerator certificateGenerator) {
        WebSocketServerFactory socketFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(null, null);
            Certificate[] chain = new Certificate[1];
            chain[0] = certificateGenerator.certificate;
            keyStore.setKeyEntry("MDNS-Server", certificateGenerator.privateKey, "".toCharArray(), chain);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, "".toCharArray());

            SSLContext context = SSLContext.getInstance("TLS", "AndroidOpenSSL");
            context.init(kmf.getKeyManagers(), new TrustManager[]{new AcceptAllTrustManager(this)}, null);

            socketFactory = new DefaultSSLWebSocketServerFactory(context);
        } catch (Exception e) {
            AppLog.debug(TAG, "getWebSocketServerFactory, error = " + e);
        }
        return socketFactory;
    }

    /**
     * Also removes a closed connection from the map as a side effect; an unknown host gives false.
     */
    public boolean isConnected(String remoteIp) {
        WebSocket c = connections.get(remoteIp);
        if (c != null) {
            if (c.isOpen()) {
                return true;
            } else {
                connections.remove(remoteIp);
            }
        }
        return false;
    }

    public class WsServerHandler extends WebSocketServer {

        public WsServerHandler(InetSocketAddress socketAddress) {
            super(socketAddress);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            AppLog.debug(TAG, "onOpen");
            // Only connections on the expected path are recorded; the rest are closed at once.
            if (!isValidPath(conn)) {
                conn.close(403);
            } else {
                WsGattServerManager.this.connections.put(getHost(conn), conn);
            }
        }

        @Override
        public void onStart() {
            AppLog.debug(TAG, "onStart");
        }

        // Only connections on the expected resource path are accepted.
        public final boolean isValidPath(WebSocket conn) {
            return "/readyfor/mdns".equals(conn.getResourceDescriptor());
        }

        /**
         * Returns an empty string when the connection or its address is missing, and onClose and
         * onError skip removal in that case.
         */
        public final String getHost(WebSocket conn) {
            return conn != null && conn.getRemoteSocketAddress() != null ? conn.getRemoteSocketAddress().getHostString() : "";
        }

        public final String describe(WebSocket conn) {
            return "{ip:" + getHost(conn) + "}";
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            AppLog.debug(TAG, "onClose: " + describe(conn) + ", reason: " + reason);
            if (!TextUtils.isEmpty(getHost(conn))) {
                WsGattServerManager.this.connections.remove(getHost(conn));
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            AppLog.debug(TAG, "ex: " + ex);
            if (!TextUtils.isEmpty(getHost(conn))) {
                WsGattServerManager.this.connections.remove(getHost(conn));
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            AppLog.debug(TAG, "onMessage: " + message + ", conn: " + describe(conn));
            // The path is checked again on each message, so a connection that was never recorded
            // still cannot reach listeners.
            if (!isValidPath(conn)) {
                conn.close(403);
                return;
            }

            String host = getHost(conn);
            // Listeners run on the server's thread while this lock is held, so a slow listener
            // delays delivery to the rest.
            synchronized (WsGattServerManager.this.listeners) {
                for (WsMessageListener listener : WsGattServerManager.this.listeners) {
                    listener.onTextMessage(host, message);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            AppLog.debug(TAG, "onMessage, ByteBuffer: " + message + ", conn: " + describe(conn));
            if (!isValidPath(conn)) {
                conn.close(403);
                return;
            }

            String host = getHost(conn);
            synchronized (WsGattServerManager.this.listeners) {
                for (WsMessageListener listener : WsGattServerManager.this.listeners) {
                    // Passes the buffer's whole backing array, not just its remaining bytes.
                    listener.onBinaryMessage(host, message.array());
                }
            }
        }
    }
}
