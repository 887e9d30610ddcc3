/*
 * Implements every ConnectivityListener callback as an empty method, so a listener can extend it
 * and override only the events it needs.
 */
package app.connectivity;

import com.motorola.zenvetra.beans.DeviceBean;

public class NoOpDeviceListener implements MotoConnectivityManager.ConnectivityListener {

    @Override
    public void onDeviceUnpaired(String deviceId, String realDeviceId)  {}

    @Override
    public void onDeviceChanged(DeviceBean device)  {}

    @Override
    public void onGattResponse(DeviceBean device, int cmd, int error, String data) {}

    @Override
    public void onWsConnected(DeviceBean device, org.java_websocket.WebSocket socket, boolean flag) {}

    @Override
    public void onWsMessage(DeviceBean device, org.java_websocket.WebSocket socket, String message) {}

    @Override
    public void onWsDisconnected(DeviceBean device, org.java_websocket.WebSocket socket) {}

}
