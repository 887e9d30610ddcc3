/*
 * Answers a hotspot request that arrived over a WebSocket. Once server info is known, it sends the
 * generated SSID and passphrase, plus the server's token, port and fp, back on that same
 * connection. A null ServerInfo ends the attempt through notifyDisconnected.
 */
package app.connect.service;

import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.bean.HotspotData;
import com.motorola.zenvetra.connectivity.bean.WsData;

import app.util.DeviceIdUtils;

import org.java_websocket.WebSocket;

public final class HotspotTokenCallback implements MotoWebSocketManager.ServerInfoCallback {
    public final HotspotServiceHelper service;
    public final WebSocket connection;

    public HotspotTokenCallback(HotspotServiceHelper service, WebSocket connection) {
        this.service = service;
        this.connection = connection;
    }

    @Override
    public final void onServerInfo(MotoWebSocketManager.ServerInfo info) {
        if (info == null) {
            service.notifyDisconnected();
            return;
        }
        WsData<HotspotData> data = new WsData<>("1", DeviceIdUtils.getDeviceId(service.mContext), 13,
                new HotspotData(1, 2, service.generateSsid(), service.generatePassphrase(), info.getToken(),
                        info.getPort(), info.getFp()));
        service.connectionManager.sendMessageToSocket(connection, data);
        // onHotspotInfoSent is posted on mHandler to run 1000 ms after the send, unlike the GATT
        // path, which can call it at once.
        service.mHandler.postDelayed(() -> service.onHotspotInfoSent(), 1000L);
    }
}
