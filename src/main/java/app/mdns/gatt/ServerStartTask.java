/*
 * Brings up the WebSocket server on the Wi-Fi address and a free port, installs a socket factory
 * built from freshly generated key material, starts the server, and only then advertises it
 * through the registrar with its certificate fingerprint. Any exception is logged and ends the
 * task, leaving whichever manager fields were already assigned.
 */
package app.mdns.gatt;

import app.util.AppLog;
import app.util.CertificateGenerator;
import app.util.CommonUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Task to start the WebSocket server.
 */
public final class ServerStartTask implements Runnable {
    public final WsGattServerManager manager;

    public ServerStartTask(WsGattServerManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        WsGattServerManager mgr = manager;
        try {
            String localIp = CommonUtils.getWifiIpAddress(mgr.context);
            mgr.address = InetAddress.getByName(localIp);
            mgr.port = mgr.getFreePort();

            // create socket address
            InetSocketAddress socketAddress = new InetSocketAddress(mgr.address, mgr.port);
            AppLog.debug("WsGattServerManager", "runServer: " + localIp + ":" + mgr.port);
            mgr.server = mgr.new WsServerHandler(socketAddress);

            CertificateGenerator cg = mgr.generateKeyMaterial();
            // The fingerprint is read from a static field of CertificateGenerator, so it must come
            // after generateKeyMaterial.
            mgr.serverFingerprint = CertificateGenerator.fingerprint;
            // replace the server's socket factory, closing the previous one
            mgr.server.setWebSocketFactory(mgr.createSocketFactory(cg));
            mgr.server.start();
            // Registration comes after start, so nothing is advertised if building or starting the
            // server throws.
            mgr.registrar.register(mgr.address, mgr.port, mgr.serverFingerprint);
        } catch (Exception e) {
            AppLog.warn("WsGattServerManager", "start mdns ws server error = " + e);
        }
    }
}
