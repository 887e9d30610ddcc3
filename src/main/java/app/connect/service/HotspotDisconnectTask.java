/*
 * Tells one device to disconnect from the hotspot, but only if it is the helper's pending or
 * connected hotspot peer. The message goes over the device's live WebSocket when there is one, and
 * over GATT otherwise. A pending connection then ends at once through notifyDisconnected. An
 * established one has its Wi-Fi dropped one second later by DisconnectHotspotTask.
 */
package app.connect.service;

import app.ble.broadcast.DeviceNameUtils;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.DeviceIdUtils;

import com.google.gson.Gson;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.bean.GattData;
import com.motorola.zenvetra.connectivity.bean.HotspotData;
import com.motorola.zenvetra.connectivity.bean.WsData;

import org.java_websocket.WebSocket;

public final class HotspotDisconnectTask implements Runnable {
    public final HotspotServiceHelper owner;
    public final DeviceBean device;

    public HotspotDisconnectTask(HotspotServiceHelper owner, DeviceBean device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final void run() {
        if (owner.pendingDevice != null || owner.connectedDevice != null) {
            String deviceId;
            // The pending device wins when both are set, so in that case a device that matches
            // only connectedDevice is ignored.
            if (owner.pendingDevice != null) {
                deviceId = owner.pendingDevice.getDeviceId();
            } else {
                deviceId = owner.connectedDevice.getDeviceId();
            }
            // A request for any other device id is ignored, as is any request made while neither
            // device is set.
            if (deviceId.equals(device.getDeviceId())) {
                WebSocket conn = owner.connectionManager.getValidWebSocket(deviceId);
                if (conn != null) {
                    AppLog.debug("HotspotServiceHelper", "disconnectViaWs");
                    WsData<HotspotData> data = new WsData<>("1", DeviceIdUtils.getDeviceId(owner.mContext), 13,
                            new HotspotData(4));
                    owner.connectionManager.sendMessageToSocket(conn, data);
                } else {
                    AppLog.debug("HotspotServiceHelper", "disconnectViaGatt");
                    // Unlike the WebSocket form, the GATT form also carries this phone's device
                    // name and device info.
                    GattData<HotspotData> data = new GattData<>(1, 5, 13, DeviceIdUtils.getDeviceId(owner.mContext),
                            DeviceNameUtils.getDeviceName(owner.mContext), CommonUtils.getDeviceInfo(owner.mContext),
                            new HotspotData(4));
                    owner.connectionManager.sendGattMsg(device, new Gson().toJson(data), true);
                }
                if (owner.pendingDevice != null) {
                    owner.notifyDisconnected();
                } else {
                    owner.mHandler.postDelayed(new DisconnectHotspotTask(owner), 1000L);
                }
            }
        }
    }
}
