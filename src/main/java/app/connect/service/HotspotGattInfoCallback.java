/*
 * Takes the WebSocket server details fetched for a hotspot handoff and forwards them to one device
 * over GATT. A null ServerInfo ends the attempt through notifyDisconnected. Otherwise the message
 * bundles a newly generated SSID and passphrase with the server's token, port and fp.
 */
package app.connect.service;

import app.ble.broadcast.DeviceNameUtils;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;

import com.google.gson.Gson;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.bean.GattData;
import com.motorola.zenvetra.connectivity.bean.HotspotData;

public final class HotspotGattInfoCallback implements MotoWebSocketManager.ServerInfoCallback {

    public final HotspotServiceHelper service;
    public final DeviceBean device;
    public final boolean stopAfter;

    public HotspotGattInfoCallback(HotspotServiceHelper service, DeviceBean device, boolean stopAfter) {
        this.service = service;
        this.device = device;
        this.stopAfter = stopAfter;
    }

    @Override
    public final void onServerInfo(MotoWebSocketManager.ServerInfo info) {
        if (info == null) {
            service.notifyDisconnected();
            return;
        }
        GattData<HotspotData> data = new GattData<>(1, 5, 13, DeviceIdUtils.getDeviceId(service.mContext),
                DeviceNameUtils.getDeviceName(service.mContext), CommonUtils.getDeviceInfo(service.mContext),
                new HotspotData(1, 2, service.generateSsid(), service.generatePassphrase(), info.getToken(),
                        info.getPort(), info.getFp()));
        service.connectionManager.sendGattMsg(device, new Gson().toJson(data), true);
        // With stopAfter set, onHotspotInfoSent runs right after the send with no delay, whereas
        // HotspotTokenCallback waits 1000 ms.
        if (stopAfter) {
            service.onHotspotInfoSent();
        }
    }
}
