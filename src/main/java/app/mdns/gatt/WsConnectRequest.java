/*
 * Carries a send that must wait for the socket to open: WsClientListener.onOpen replays
 * manager.sendData with serviceName, payload and callback, and onFailure reports to the callback.
 * The payload array is stored as given, not copied.
 */
package app.mdns.gatt;

import com.motorola.zenvetra.beans.DeviceBean;

/** Request to be executed after WebSocket connection. */
public class WsConnectRequest implements WsClientManager.WsConnectCallback {
    public final MdnsManager manager;
    public final DeviceBean device;
    public final MdnsManager.SendCallback callback;
    public final String serviceName;
    public final byte[] payload;

    public WsConnectRequest(MdnsManager manager,
                            DeviceBean device, MdnsManager.SendCallback callback,
                            String serviceName, byte[] payload) {
        this.manager = manager;
        this.device = device;
        this.callback = callback;
        this.serviceName = serviceName;
        this.payload = payload;
    }
}
