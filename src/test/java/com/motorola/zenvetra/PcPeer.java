/*
 * Plays a PC against the app in tests. It fixes one identity (real id, nonce id, AES key, serial)
 * at construction and connects as a TLS WebSocket client to the app's pairing, service and mDNS
 * servers. It can also run its own TLS server for the phone to connect to. Every inbound text or
 * binary message from any of these sockets goes into the one queue, received, which next polls.
 * pair must come before encrypted traffic: it sets paired, and frame then switches from the plain
 * flag 2 layout to AES-GCM under the shared key.
 */
package com.motorola.zenvetra;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * A PC on the LAN, played over loopback (127.0.0.1) against the app's own TLS WebSocket servers. Trusts any
 * certificate: the app's are self-signed. The PC has a real id (base64 of 16 random bytes), a nonce id (8-byte
 * nonce + first 8 bytes of SHA-256(real id bytes + nonce), base64), an AES key (base64) and a serial.
 * <pre>
 *   PcPeer pc = new PcPeer("PC-1");
 *   pc.pair(context);                       // pairing server of service 0 (requestServerInfo): token + PairData cmd 1
 *                                           // with the key; returns the OkBean; the RealIdBean is consumed
 *   pc.pair(PcPeer.serverInfo(context, 0)); // the same with server info fetched first
 *   pc.serverCertSha256                     // SHA-256 of the certificate the last server showed
 *   pc.tlsProtocol                          // the TLS version the last server agreed on
 *   pc.openService(context, 13, dataJson);  // another service's server: WsData{serviceId, data: token + dataJson}
 *   pc.openService(port, token, 13, json);  // the same with the port and token a trigger reply gave
 *   pc.sendJson(serviceId, dataJson);       // WsData JSON on the service socket
 *   pc.connectMdns(port);                   // wss://127.0.0.1:port/readyfor/mdns (the phone's mDNS server)
 *   pc.sendFrame(serviceId, cmd, json);     // binary frame there: nonce id + flag 1 + iv + AES-GCM (flag 2 plain
 *                                           // while unpaired); json's fields join ver/deviceId/deviceName/serviceId/cmd
 *   byte[] b = pc.frame(serviceId, cmd, json);  // the same bytes, e.g. for a BLE write
 *   int port = pc.listen();                 // the PC's own TLS server, as its mDNS service offers it (fingerprint:
 *                                           // pc.fingerprint, lower-case hex); sendFrame answers the phone there
 *                                           // while no mdns connection is open
 *   PcPeer.Msg m = pc.next(5000);           // next message from either socket (null on timeout): flag 0 text,
 *                                           // 1 decrypted, 2 plain, 3 "cannot decrypt", -1 closed; m.text, m.json()
 *   pc.close();
 * </pre>
 */
public class PcPeer {
    /**
     * Fixed at construction: the nonce behind nonceId is not kept, so every message from this peer
     * carries the same nonce id.
     */
    public final String name;
    public final String realId;
    public final String nonceId;
    /**
     * Base64 of 32 random bytes, so cipher uses AES with a 256-bit key.
     */
    public final String key;
    public final String sn;
    /** True once paired: frames are then encrypted with the key. */
    public boolean paired;
    /**
     * Filled from the callbacks of every client and of the server on their own threads; next
     * drains it in arrival order, whichever socket a message came from.
     */
    public final LinkedBlockingQueue<Msg> received = new LinkedBlockingQueue<>();
    public WebSocketClient service;
    public WebSocketClient mdns;
    public WebSocketServer server;
    public String fingerprint;
    /**
     * Set on the server's thread in onOpen and read by sendFrame on the test thread; each new
     * connection replaces the previous one.
     */
    public volatile WebSocket phone;
    /**
     * Both overwritten by every successful connect, so they describe the most recent server only.
     */
    public byte[] serverCertSha256;
    public String tlsProtocol;

    /** A received message. */
    public static class Msg {
        public final int flag;
        public final String text;

        Msg(int flag, String text) {
            this.flag = flag;
            this.text = text;
        }

        /**
         * getAsJsonObject needs the text to be a JSON object, so this is only meaningful for
         * messages whose body is JSON, not for the -1 "closed" text.
         */
        public JsonObject json() {
            return JsonParser.parseString(text).getAsJsonObject();
        }

        @Override
        public String toString() {
            return flag + ":" + text;
        }
    }

    public PcPeer(String name) {
        this.name = name;
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[16];
        byte[] nonce = new byte[8];
        byte[] k = new byte[32];
        random.nextBytes(id);
        random.nextBytes(nonce);
        random.nextBytes(k);
        realId = b64(id);
        key = b64(k);
        sn = "SN-" + name;
        try {
            // SHA-256 over the 24 bytes id followed by nonce. Its first 8 bytes follow the nonce
            // to form the 16-byte nonce id, the same layout PairedDeviceDatabaseTest.nonceId
            // builds.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(24).put(id).put(nonce).array());
            nonceId = b64(ByteBuffer.allocate(16).put(nonce).put(hash, 0, 8).array());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pairing server's port, token and fingerprint for a service, as the app hands them out. */
    public static MotoWebSocketManager.ServerInfo serverInfo(Context context, int serviceId) {
        // The app reports the info through a callback, so a future bridges it back to this thread;
        // a timeout after 20 seconds or any failure becomes an AssertionError.
        CompletableFuture<MotoWebSocketManager.ServerInfo> info = new CompletableFuture<>();
        MotoWebSocketManager.getInstance(context).requestServerInfo(serviceId, info::complete);
        try {
            return info.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("no server info", e);
        }
    }

    /** Pairs through the app's pairing server (service 0); returns the OkBean the phone sends. */
    public JsonObject pair(Context context) {
        return pair(serverInfo(context, 0));
    }

    /**
     * Sends a cmd 1 request on service 0 carrying both ids, the name, the key and the serial. It
     * then waits up to 10 seconds each for two messages: the first is returned as the OkBean and
     * the second is dropped. paired is set only when both arrive.
     */
    public JsonObject pair(MotoWebSocketManager.ServerInfo info) {
        JsonObject data = new JsonObject();
        data.addProperty("ver", "1");
        data.addProperty("cmd", 1);
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", nonceId);
        device.addProperty("realDeviceId", realId);
        device.addProperty("deviceName", name);
        device.addProperty("key", key);
        device.addProperty("sn", sn);
        data.add("device", device);
        openService(info.getPort(), info.getToken(), 0, data.toString());
        Msg ok = next(10000);
        Msg realIdBean = next(10000);
        if (ok == null || realIdBean == null) {
            throw new AssertionError("pairing not confirmed");
        }
        paired = true;
        return ok.json();
    }

    public void openService(Context context, int serviceId, String dataJson) {
        MotoWebSocketManager.ServerInfo info = serverInfo(context, serviceId);
        openService(info.getPort(), info.getToken(), serviceId, dataJson);
    }

    /** Connects to a service server and sends the first message, with the token inside its data. */
    public void openService(int port, String token, int serviceId, String dataJson) {
        service = connect("wss://127.0.0.1:" + port + "/");
        // dataJson must be a JSON object or null; a token field inside it is replaced by the given
        // token.
        JsonObject data = dataJson == null ? new JsonObject() : JsonParser.parseString(dataJson).getAsJsonObject();
        data.addProperty("token", token);
        sendJson(serviceId, data.toString());
    }

    /** Sends WsData{ver, deviceId (nonce id), serviceId, data} on the service socket. */
    public void sendJson(int serviceId, String dataJson) {
        // Needs service to be open, which only openService does; "ver" goes as a string and
        // serviceId as a number, and data is left out when dataJson is null.
        JsonObject ws = new JsonObject();
        ws.addProperty("ver", "1");
        ws.addProperty("deviceId", nonceId);
        ws.addProperty("serviceId", serviceId);
        if (dataJson != null) {
            ws.add("data", JsonParser.parseString(dataJson));
        }
        service.send(ws.toString());
    }

    public void connectMdns(int port) {
        mdns = connect("wss://127.0.0.1:" + port + "/readyfor/mdns");
    }

    /**
     * Needs an open mdns client or a phone connection on listen's server; the mdns client wins
     * when both exist.
     */
    public void sendFrame(int serviceId, int cmd, String json) {
        (mdns != null ? mdns : phone).send(frame(serviceId, cmd, json));
    }

    /** Starts the PC's TLS WebSocket server on 127.0.0.1 with a fresh self-signed certificate; returns its port. */
    public int listen() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key, self-signed with SHA256withRSA. Its serial is the current time in
        // milliseconds and it is valid from one minute before now to one hour after (60000 and
        // 3600000 ms).
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 3600000), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        StringBuilder hex = new StringBuilder();
        // The 32 digest bytes of the DER certificate become 64 lower-case hex characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        fingerprint = hex.toString();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The in-memory PKCS12 entry and KeyManagerFactory.init use the same empty password; they
        // must match for the key to be loaded.
        store.setKeyEntry("pc", pair.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers: the server only presents its certificate and asks for none from the
        // phone.
        tls.init(keys.getKeyManagers(), null, null);
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; getPort reports the bound one once onStart has
        // run.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // Only the newest connection is remembered; the server sends nothing by itself, it
                // just hands inbound messages to received.
                phone = conn;
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received.add(new Msg(0, message));
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                received.add(decode(data));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        // Set before start so every accepted connection is wrapped in TLS with the certificate
        // above.
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        server.start();
        // Waits up to 10 seconds for onStart; the latch result is not checked, so a slow start
        // returns whatever port getPort reports then.
        started.await(10, TimeUnit.SECONDS);
        return server.getPort();
    }

    /** A PC frame as GattDataHandler reads it: 16-byte nonce id, flag, then iv + AES-GCM(json) or the plain json. */
    public byte[] frame(int serviceId, int cmd, String json) {
        // Fields given in json come first and are then overwritten by ver, deviceId, deviceName,
        // serviceId and cmd when they share a name.
        JsonObject body = json == null ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        body.addProperty("ver", "2");
        body.addProperty("deviceId", nonceId);
        body.addProperty("deviceName", name);
        body.addProperty("serviceId", serviceId);
        body.addProperty("cmd", cmd);
        byte[] plain = body.toString().getBytes();
        // 17-byte header: the 16 raw nonce-id bytes and the flag, 1 when paired and 2 otherwise.
        byte[] header = ByteBuffer.allocate(17).put(Base64.getDecoder().decode(nonceId)).put((byte) (paired ? 1 : 2)).array();
        if (!paired) {
            return ByteBuffer.allocate(17 + plain.length).put(header).put(plain).array();
        }
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            // The header is the AAD, so changing either the nonce id or the flag makes the phone's
            // tag check fail. doFinal appends the 16-byte tag: for example, 100 bytes of JSON give
            // a frame of 17 + 12 + 116 = 145 bytes.
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, header).doFinal(plain);
            return ByteBuffer.allocate(29 + sealed.length).put(header).put(iv).put(sealed).array();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a phone frame: flag 1 is decrypted with the key, flag 2 is plain, flag 3 has no body. */
    public Msg decode(byte[] data) {
        // Every flag other than 1 is read as plain text from byte 17 on, so a 17-byte flag 3 frame
        // gives empty text.
        int flag = data[16];
        if (flag == 1) {
            try {
                // Same layout frame writes: IV at bytes 17..28, AAD the first 17 bytes, ciphertext
                // and tag from byte 29.
                byte[] iv = Arrays.copyOfRange(data, 17, 29);
                Cipher c = cipher(Cipher.DECRYPT_MODE, iv, Arrays.copyOf(data, 17));
                return new Msg(1, new String(c.doFinal(Arrays.copyOfRange(data, 29, data.length))));
            } catch (Exception e) {
                // Thrown inside the socket callback, so a frame that fails the tag check never
                // reaches received.
                throw new AssertionError("cannot decrypt", e);
            }
        }
        return new Msg(flag, new String(Arrays.copyOfRange(data, 17, data.length)));
    }

    /** The next message from either socket, or null after the timeout. */
    public Msg next(long timeoutMs) {
        try {
            // Returns null once the timeout passes with nothing queued; messages left in the queue
            // stay there for the next call.
            return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void close() {
        // Closes the clients and then stops the server; fields and received are not cleared.
        for (WebSocketClient c : new WebSocketClient[] {service, mdns}) {
            if (c != null) {
                c.close();
            }
        }
        if (server != null) {
            try {
                server.stop();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Cipher cipher(int mode, byte[] iv, byte[] aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The AAD must be given before doFinal; both directions use the 17-byte header as AAD and
        // a 128-bit tag.
        c.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        return c;
    }

    /** Connects, retrying while the server is still starting (the app hands out the port as it starts it). */
    private WebSocketClient connect(String url) {
        // The deadline is checked only after a failed attempt, and each attempt may block up to 10
        // seconds itself, so giving up can take longer than 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // A WebSocketClient connects only once, so each attempt builds a new one with its own
            // TLS context that accepts the self-signed certificate.
            WebSocketClient client = client(url);
            try {
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[] {new TrustAll()}, null);
                client.setSocketFactory(tls.getSocketFactory());
                if (client.connectBlocking(10, TimeUnit.SECONDS)) {
                    // Hashes the leaf certificate the server presented and records the negotiated
                    // protocol before returning.
                    serverCertSha256 = MessageDigest.getInstance("SHA-256").digest(
                            ((SSLSocket) client.getSocket()).getSession().getPeerCertificates()[0].getEncoded());
                    tlsProtocol = ((SSLSocket) client.getSocket()).getSession().getProtocol();
                    return client;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("cannot connect to " + url);
                }
                Thread.sleep(100);
            } catch (AssertionError e) {
                throw e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    private WebSocketClient client(String url) {
        return new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                received.add(new Msg(0, message));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                received.add(decode(data));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Attempts that never connected, such as connect's retries while the app's server
                // starts, add nothing to the queue; any other close adds a flag -1 message with
                // its code.
                if (code != CloseFrame.NEVER_CONNECTED) {
                    received.add(new Msg(-1, "closed " + code));
                }
            }

            @Override
            public void onError(Exception ex) {
            }

            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                // no host name check: the phone's certificate is self-signed
            }
        };
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Trusts every certificate. */
    static class TrustAll extends X509ExtendedTrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
