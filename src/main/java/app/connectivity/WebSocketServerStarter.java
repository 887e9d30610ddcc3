/*
 * Hands a TLS WebSocket server for one serverId to the callback, reusing a cached valid one or
 * building a new one. Building makes a 10-character id used as key alias and token, then a
 * certificate, a free port and an SSL factory. It then starts a PairingServer and registers it
 * under both the token and the serverId. Both paths post handler message 1 carrying the token for
 * 100 seconds later. The callback gets null only when certificate generation fails.
 */
package app.connectivity;

import static app.util.AppLog.debug;
import static app.util.AppLog.warn;

import android.os.Message;
import android.os.SystemClock;

import com.motorola.zenvetra.connectivity.MotoWebSocketManager;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

import app.ble.broadcast.BleBroadcastHelper;
import app.common.text.util.StringUtils;
import app.util.CertificateGenerator;
import app.util.CommonUtils;

public final class WebSocketServerStarter implements Runnable {
    public final MotoWebSocketManager server;
    public final int serverId;
    public final MotoWebSocketManager.ServerInfoCallback callback;

    @Override
    public final void run() {
        MotoWebSocketManager.ServerInfo serverInfo = server.serverInfoById.get(serverId);
        if (serverInfo == null || !serverInfo.isValid()) {
            String genId = CommonUtils.randomAlphanumeric(10);
            CertificateGenerator certificateGenerator = null;
            try {
                debug("MotoWebSocketManager", "autoGenKeyAndCrt start");
                // Certificate files go under the app's files directory; any exception leaves
                // certificateGenerator null and leads to the null-server branch.
                certificateGenerator = new CertificateGenerator(genId, server.context.getFilesDir().getAbsolutePath());
                debug("MotoWebSocketManager", "autoGenKeyAndCrt end");
            } catch (Exception e) {
                debug("MotoWebSocketManager", "autoGenKeyAndCrt Exception" + e.toString());
            }
            if (certificateGenerator != null) {
                // The fingerprint is read from a static field of CertificateGenerator, not from
                // the instance just created.
                String fp = CertificateGenerator.fingerprint;
                // hex string to bytes
                byte[] fpBytes;
                if (fp != null && !fp.equals("")) {
                    // Hex pairs become bytes, high nibble first: "A1" gives (10 << 4) | 1 = 161,
                    // i.e. 0xA1. An odd trailing character is dropped because the length is
                    // halved.
                    String upperFp = fp.trim().toUpperCase();
                    int length = upperFp.length() / 2;
                    char[] fpChars = upperFp.toCharArray();
                    fpBytes = new byte[length];
                    for (int k = 0; k < length; k++) {
                        int pos = k * 2;
                        int high = "0123456789ABCDEF".indexOf(fpChars[pos]) << 4;
                        fpBytes[k] = (byte) ("0123456789ABCDEF".indexOf(fpChars[pos + 1]) | high);
                    }
                } else {
                    fpBytes = null;
                }
                // The fingerprint bytes are passed on in Base64 form inside ServerInfo.
                String encodeBase64 = BleBroadcastHelper.encodeBase64(fpBytes);
                int i = 0;
                int port;
                // Ports are drawn from 40000–59999 and probed by binding and closing a
                // ServerSocket, up to 30 tries; after 30 failures a random port is taken without
                // probing.
                while (true) {
                    if (i >= 30) {
                        port = new Random().nextInt(20000) + 40000;
                        break;
                    }
                    i++;
                    try {
                        port = new Random().nextInt(20000) + 40000;
                        new ServerSocket(port).close();
                        break;
                    } catch (Exception e2) {
                        StringUtils.logAppendError("getFreePort: error = ", e2, "MotoWebSocketManager");
                    }
                }
                InetSocketAddress inetSocketAddress = new InetSocketAddress(port);
                MotoWebSocketManager.PairingServer pairingServer = server.new PairingServer(genId, inetSocketAddress, certificateGenerator);
                pairingServer.setReuseAddr(true);
                DefaultSSLWebSocketServerFactory wsServerFactory = null;
                try {
                    // The key and certificate live in an in-memory BKS keystore under an empty
                    // password, which the X509 key manager must be given to read the entry back.
                    KeyStore keyStore = KeyStore.getInstance("BKS");
                    keyStore.load(null, null);
                    keyStore.setKeyEntry(genId, certificateGenerator.privateKey, "".toCharArray(), new Certificate[]{certificateGenerator.certificate});
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                    keyManagerFactory.init(keyStore, "".toCharArray());
                    SSLContext sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
                    sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{new TrustAllManager(server)}, null);
                    wsServerFactory = new DefaultSSLWebSocketServerFactory(sslContext);
                } catch (Exception e3) {
                    StringUtils.logAppendError("getWebSocketServerFactory, error = ", e3, "MotoWebSocketManager");
                }
                // If any SSL step threw, wsServerFactory is still null when it is set here.
                pairingServer.setWebSocketFactory(wsServerFactory);
                try {
                    // The connection-lost timeout is in seconds; a failed start is only logged,
                    // and the server is registered and reported anyway.
                    pairingServer.setConnectionLostTimeout(8);
                    pairingServer.start();
                } catch (Exception e4) {
                    warn("MotoWebSocketManager", "start wsServer error = " + e4);
                }
                MotoWebSocketManager.ServerInfo newInfo = server.new ServerInfo(serverId, port, genId, encodeBase64, SystemClock.elapsedRealtime());
                // Both maps are filled before the callback runs, so a later call for the same
                // serverId can find and reuse this server.
                server.serverByToken.put(genId, pairingServer);
                server.serverInfoById.put(serverId, newInfo);
                pairingServer.serviceId = serverId;
                Message obtainMessage = server.handler.obtainMessage(1, genId);
                server.handler.sendMessageDelayed(obtainMessage, 100000L);
                callback.onServerInfo(newInfo);
                debug("MotoWebSocketManager", "new server: " + newInfo);
            } else {
                warn("MotoWebSocketManager", "return null server as no certificate.");
                callback.onServerInfo(null);
            }
        } else {
            debug("MotoWebSocketManager", "return the cached server, " + serverInfo);
            // Removing the pending message first restarts the 100-second delay on each reuse
            // instead of queueing a second message.
            server.handler.removeMessages(1, serverInfo.token);
            Message m = server.handler.obtainMessage(1, serverInfo.token);
            server.handler.sendMessageDelayed(m, 100000L);
            callback.onServerInfo(serverInfo);
        }
    }

    public WebSocketServerStarter(MotoWebSocketManager server, int serverId, MotoWebSocketManager.ServerInfoCallback callback) {
        this.server = server;
        this.serverId = serverId;
        this.callback = callback;
    }
}
