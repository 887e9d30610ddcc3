package app.connect.service;

import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.bean.HotspotData;
import com.motorola.zenvetra.connectivity.bean.WsData;

import app.util.DeviceIdUtils;

import g.a.c_2;

/**
 * Sends hotspot SSID, password, token, port and fp over the given socket. A null info ends the
 * connection attempt.
 */
public final class HotspotTokenCallback implements MotoWebSocketManager.ServerInfoCallback {
    public final HotspotServiceHelper service;
    public final c_2 connection;

    public HotspotTokenCallback(HotspotServiceHelper service, c_2 connection) {
        this.service = service;
        this.connection = connection;
    }

    @Override
    public final void onServerInfo(MotoWebSocketManager.ServerInfo info) {
        HotspotServiceHelper service = this.service;
        if (info == null) {
            service.notifyDisconnected();
            return;
        }
        WsData<HotspotData> data = new WsData<>("1", DeviceIdUtils.getDeviceId(service.context), 13,
                new HotspotData(1, 2, service.getHotspotSsid(), service.getHotspotPassword(), info.getToken(),
                        info.getPort(), info.getFp()));
        service.connectionManager.sendMessageToSocket(connection, data);
        // onHotspotInfoSent runs 1000 ms after the send, on the helper's handler.
        service.handler.postDelayed(() -> service.onHotspotInfoSent(), 1000L);
    }
}
