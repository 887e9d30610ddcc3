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
            mgr.server = mgr.new WsGattServer(socketAddress);

            CertificateGenerator cg = mgr.generateKeyMaterial();
            mgr.serverName = CertificateGenerator.fingerprint;
            g.a.o.c_2 server = mgr.server;
            g.a.f_2 factory = mgr.createSocketFactory(cg);
            // replace the server's socket factory, closing the previous one
            g.a.f_2 oldFactory = server.w;
            if (oldFactory != null) {
                oldFactory.close();
            }
            server.w = factory;
            mgr.server.F();
            mgr.serverConfig.register(mgr.address, mgr.port, mgr.serverName);
        } catch (Exception e) {
            AppLog.warn("WsGattServerManager", "start mdns ws server error = " + e);
        }
    }
}
