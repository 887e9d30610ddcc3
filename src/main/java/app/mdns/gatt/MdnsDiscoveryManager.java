/*
 * Finds peers advertising the _readyformdns._tcp. type, resolves each one and keeps the resolved
 * devices keyed by service name, telling registered DiscoveryCallbacks when one is found or lost.
 * startDiscovery installs a single DiscoveryListener. Every found service except this device's own
 * advertisement goes through resolve, whose ResolveListenerImpl fills devicesByName and retries
 * through the main-thread handler. The listener fields also act as state: a non-null
 * discoveryListener means discovery is running, and a non-null resolveListener means a resolve is
 * outstanding.
 */
package app.mdns.gatt;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.readyforassist.mdns.NsdReadyForDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppLog;

/**
 * Manages mDNS/NSD Service Discovery on the Client Side
 */
public class MdnsDiscoveryManager {
    public final NsdManager nsdManager;
    public final WsClientManager wsClientManager;
    public NsdManager.DiscoveryListener discoveryListener;
    public NsdManager.ResolveListener resolveListener;
    public boolean restartPending = false;
    /**
     * Callbacks are invoked while this list's monitor is held, so a callback that blocks delays
     * both found and lost notifications.
     */
    public final List<DiscoveryCallback> callbacks = new ArrayList<>();
    /**
     * Every shown read and write of this map locks the map itself.
     */
    public final Map<String, NsdReadyForDevice> devicesByName = new HashMap<>();
    /**
     * Shared by all services: the handler increments it on each retry, ResolveListenerImpl stops
     * scheduling at 5, and any successful resolve resets it to 0.
     */
    public int resolveRetries = 0;

    /**
     * Bound to the main looper, so the discovery restarts, stops and resolve retries it triggers
     * run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2: // run mDNS discovery
                    // Starts discovery only while restartPending is set; otherwise the message is
                    // dropped.
                    if (restartPending) {
                        startDiscovery();
                    }
                    break;
                // There is no break, so after stopping, case 3 continues into the retry code; the
                // message sent by onStopDiscoveryFailed carries no obj, so for that message only
                // the stop happens.
                case 3: // stop mDNS discovery, then retry a pending resolve
                    stopDiscovery();
                case 5:
                    if (msg.obj != null) {
                        // The counter is raised before the attempt, so the cap in
                        // ResolveListenerImpl sees how many retries were already made.
                        resolveRetries++;
                        resolve(MdnsDiscoveryManager.this, (NsdServiceInfo) msg.obj);
                    }
                    break;
            }
        }
    };

    public interface DiscoveryCallback {
        void onDeviceLost(NsdReadyForDevice device);

        void onDeviceFound(NsdReadyForDevice device);
    }

    public MdnsDiscoveryManager(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        wsClientManager = new WsClientManager(context);
    }

    /**
     * A fresh listener is built on every call because NsdManager rejects a listener object that is
     * still registered; an outstanding resolve is only logged, and its listener reference is
     * overwritten.
     */
    public static void resolve(MdnsDiscoveryManager discovery, NsdServiceInfo serviceInfo) {
        if (discovery.resolveListener != null) {
            AppLog.warn("R4MdnsDiscoveryManager", "resolving services");
        }
        discovery.resolveListener = new ResolveListenerImpl(discovery, serviceInfo);
        discovery.nsdManager.resolveService(serviceInfo, discovery.resolveListener);
    }

    public final boolean startDiscovery() {
        if (discoveryListener != null) {
            AppLog.warn("R4MdnsDiscoveryManager", "already discovery");
            return false;
        }
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                AppLog.debug("R4MdnsDiscoveryManager", "onStartDiscoveryFailed serviceType:" + serviceType + " errorCode:" + errorCode);
                // Clearing the field lets a later startDiscovery try again, and pending start
                // messages are dropped.
                discoveryListener = null;
                handler.removeMessages(2);
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    // the system has already dropped a listener whose start failed
                    AppLog.debug("R4MdnsDiscoveryManager", "stopServiceDiscovery: " + e);
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                AppLog.debug("R4MdnsDiscoveryManager", "onStopDiscoveryFailed serviceType:" + serviceType + " errorCode:" + errorCode);
                // The listener is kept so that the delayed message 3 hands it to stopDiscovery,
                // and the stop is tried again after 5 seconds.
                discoveryListener = this;
                handler.sendEmptyMessageDelayed(3, 5 * 1000L);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                AppLog.debug("R4MdnsDiscoveryManager", "onDiscoveryStarted serviceType:" + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                AppLog.debug("R4MdnsDiscoveryManager", "onDiscoveryStopped serviceType:" + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                AppLog.debug("R4MdnsDiscoveryManager", "onServiceFound serviceInfo:" + serviceInfo);

                // filter self
                WsGattServerManager wsServer = MdnsManager.getInstance(GlobalApp.appContext).wsServer;
                // The local registrar sets serviceName in onServiceRegistered; while this device
                // is not registered it stays empty, and then nothing is filtered out.
                String serviceName = "";
                if (wsServer != null && wsServer.registrar != null) {
                    serviceName = wsServer.registrar.serviceName;
                }

                if (TextUtils.isEmpty(serviceName) == false && serviceName.equals(serviceInfo.getServiceName())) {
                    // self
                    AppLog.warn("R4MdnsDiscoveryManager", "same service serviceName:" + serviceName);
                    return;
                }

                // The type string ends with a dot, matching the type given to discoverServices.
                if ("_readyformdns._tcp.".equals(serviceInfo.getServiceType())) {
                    resolve(MdnsDiscoveryManager.this, serviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                AppLog.debug("R4MdnsDiscoveryManager", "onServiceLost serviceInfo:" + serviceInfo);
                if (serviceInfo == null) {
                    return;
                }
                NsdReadyForDevice device;
                synchronized (devicesByName) {
                    // The map is keyed by service name, the same key ResolveListenerImpl uses, so
                    // only services that resolved successfully produce a lost callback.
                    device = devicesByName.remove(serviceInfo.getServiceName());
                }

                if (device != null) {
                    notifyDeviceLost(device);
                }
            }
        };

        nsdManager.discoverServices("_readyformdns._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        return true;
    }

    public final void notifyDeviceLost(NsdReadyForDevice device) {
        synchronized (callbacks) {
            for (DiscoveryCallback discoveryCallback : callbacks) {
                discoveryCallback.onDeviceLost(device);
            }
        }
    }

    public final void stopDiscovery() {
        if (discoveryListener != null) {
            AppLog.debug("R4MdnsDiscoveryManager", "stopServiceDiscoveryInternal");
            // The listener is cleared after the stop call, so calling stopDiscovery a second time
            // does nothing.
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    /**
     * Returns null when the service has no TXT attributes or when any step throws, for example a
     * non-numeric cap value raising NumberFormatException or a missing host; the caller treats
     * null as "ignore".
     */
    NsdReadyForDevice convertReadyForDevice(NsdServiceInfo serviceInfo) {
        if (serviceInfo.getAttributes() == null) {
            return null;
        }

        NsdReadyForDevice nsdReadyForDevice = null;
        try {
            final Map<String, byte[]> attrsMap = serviceInfo.getAttributes();
            NsdReadyForDevice device = new NsdReadyForDevice();

            device.hostIp = serviceInfo.getHost().getHostAddress();
            device.port = serviceInfo.getPort();
            // Both checks are needed because getAttributes maps a key that has no value to null.
            if (attrsMap.containsKey("deviceName") && attrsMap.get("deviceName") != null) {
                // new String(byte[]) decodes with the platform default charset.
                device.setDeviceName(new String(attrsMap.get("deviceName")));
            }

            if (attrsMap.containsKey("deviceId") && attrsMap.get("deviceId") != null) {
                device.setDeviceId(new String(attrsMap.get("deviceId")));
            }

            if (attrsMap.containsKey("cap") && attrsMap.get("cap") != null) {
                device.setCapabilities(Integer.parseInt(new String(attrsMap.get("cap"))));
            }

            if (attrsMap.containsKey("type") && attrsMap.get("type") != null) {
                // The cast keeps only the low 16 bits, so an advertised 70000 becomes 4464.
                device.setDeviceType((short) Integer.parseInt(new String(attrsMap.get("type"))));
            }

            if (attrsMap.containsKey("os") && attrsMap.get("os") != null) {
                device.setDeviceOs((short) Integer.parseInt(new String(attrsMap.get("os"))));
            }

            if (attrsMap.containsKey("timestamp") && attrsMap.get("timestamp") != null) {
                // Only the key's presence matters: the stored time is the local time of
                // conversion, not the advertised value.
                device.setTimestamp(System.currentTimeMillis());
            }

            if (attrsMap.containsKey("fp") && attrsMap.get("fp") != null) {
                // This is the key under which MdnsServiceRegistrar publishes the server
                // fingerprint.
                device.certFingerPrint = new String(attrsMap.get("fp"));
            }
            nsdReadyForDevice = device;
        } catch (Exception e) {
            AppLog.warnWithThrowable("R4MdnsDiscoveryManager", "convertReadyForDevice", e);
        }
        return nsdReadyForDevice;
    }
}
