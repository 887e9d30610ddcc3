/*
 * Receives the outcome of one resolve started by MdnsDiscoveryManager.resolve. On failure it posts
 * handler message 5 with the originally requested service after one second, bounded by the shared
 * resolveRetries counter that the handler increments. On success it clears the counter, converts
 * the TXT data into a device, stores it under its service name and tells every callback.
 */
package app.mdns.gatt;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Message;

import com.motorola.readyforassist.mdns.NsdReadyForDevice;

import app.util.AppLog;

public class ResolveListenerImpl implements NsdManager.ResolveListener {
    public final MdnsDiscoveryManager discovery;
    /**
     * This is the info the resolve was started with, kept so that a retry does not depend on what
     * the failure callback passes back.
     */
    public final NsdServiceInfo serviceInfo;

    public ResolveListenerImpl(MdnsDiscoveryManager discovery, NsdServiceInfo serviceInfo) {
        this.discovery = discovery;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        AppLog.debug("R4MdnsDiscoveryManager", "onResolveFailed serviceInfo:" + serviceInfo);
        discovery.resolveListener = null;

        // Trace: the first attempt starts with 0, and each failure schedules a retry that raises
        // the counter to 1 through 5; the failure seen at 5 schedules nothing, so there are six
        // attempts in all.
        if (discovery.resolveRetries >= 5) {
            return;
        }

        // retry resolving the originally requested service later
        Message msg = discovery.handler.obtainMessage(5);
        msg.obj = this.serviceInfo;
        discovery.handler.sendMessageDelayed(msg, 1000L);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        AppLog.debug("R4MdnsDiscoveryManager", "onServiceResolved serviceInfo:" + serviceInfo);
        discovery.resolveListener = null;
        // The reset applies to every service, since the counter is shared.
        discovery.resolveRetries = 0;

        if (serviceInfo == null || serviceInfo.getHost() == null) {
            return;
        }

        NsdReadyForDevice device = discovery.convertReadyForDevice(serviceInfo);
        if (device == null) {
            return;
        }

        // Devices of type 4 are dropped before they are stored, so they never produce found or
        // lost callbacks.
        if (device.getDeviceType() == 4) {
            // ignore
            return;
        }

        device.serviceName = serviceInfo.getServiceName();
        synchronized (discovery.devicesByName) {
            // A device with the same service name replaces the earlier entry.
            discovery.devicesByName.put(serviceInfo.getServiceName(), device);
        }

        synchronized (discovery.callbacks) {
            for (MdnsDiscoveryManager.DiscoveryCallback discoveryCallback : discovery.callbacks) {
                discoveryCallback.onDeviceFound(device);
            }
        }
    }
}
