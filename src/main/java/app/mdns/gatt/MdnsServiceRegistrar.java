/*
 * Advertises this device's WebSocket server over DNS-SD and withdraws it again. The enabled flag
 * records what callers last asked for, while registering and registered follow NsdManager's
 * progress. The single registrationListener compares the two when a callback arrives: an
 * unregister issued during registration is carried out once onServiceRegistered fires, and a
 * register issued during unregistration is replayed from registeredInfo in onServiceUnregistered.
 * The TXT attributes carry the name, id, capability, type, os, timestamp and fingerprint that
 * MdnsDiscoveryManager reads back.
 */
package app.mdns.gatt;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import app.ble.common.BleConstants;
import app.ble.broadcast.BleBroadcastHelper;
import app.ble.broadcast.DeviceNameUtils;
import app.util.AppLog;

/**
 * Manage mDNS/NSD Service Registration. Handles registration and unregistration.
 */
public class MdnsServiceRegistrar {
    public final Context context;
    public final NsdManager nsdManager;
    public boolean enabled = false;
    public boolean registering = false;
    public boolean registered = false;
    /**
     * Holds the name the system confirmed, which MdnsDiscoveryManager compares against to skip
     * this device's own advertisement.
     */
    public String serviceName;
    /**
     * A zero-length array used only as the monitor for registerInternal.
     */
    public final byte[] lock = new byte[0];
    public NsdServiceInfo registeredInfo;

    public MdnsServiceRegistrar(Context context) {
        this.context = context.getApplicationContext();
        this.nsdManager = (NsdManager) this.context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Does nothing while already enabled, so a second call with a new port is ignored until
     * unregister runs.
     */
    public void register(InetAddress address, int port, String serverFingerprint) {
        AppLog.debug("R4AMdnsMulticastManager", "registerService bEnabled:" + enabled);
        if (enabled) {
            return;
        }

        this.enabled = true;

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(DeviceNameUtils.getDeviceName(context));
        serviceInfo.setServiceType("_readyformdns._tcp.");
        serviceInfo.setPort(port);
        serviceInfo.setHost(address);
        serviceInfo.setAttribute("deviceName", DeviceNameUtils.getDeviceName(context));
        serviceInfo.setAttribute("deviceId", BleBroadcastHelper.getNonceDeviceId(context));
        serviceInfo.setAttribute("cap", String.valueOf(BleConstants.capability));
        serviceInfo.setAttribute("type", String.valueOf(2));
        serviceInfo.setAttribute("os", String.valueOf(DeviceNameUtils.getDeviceTypeCode(context)));
        // The value is the registration time; the discovery side keeps only the key and stores its
        // own receipt time.
        serviceInfo.setAttribute("timestamp", String.valueOf(System.currentTimeMillis()));
        serviceInfo.setAttribute("fp", serverFingerprint);

        this.registeredInfo = serviceInfo;
        registerInternal(serviceInfo);
    }

    public final void registerInternal(NsdServiceInfo serviceInfo) {
        AppLog.debug("R4AMdnsMulticastManager", "registerServiceInternal bRegistering:" + registering
                + " bRegistered:" + registered);

        // The check and the set happen under one lock, so two threads cannot both pass the shared
        // registrationListener to registerService.
        synchronized (lock) {
            if (registering || registered) {
                return;
            }

            registering = true;
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        }
    }

    public void unregister() {
        AppLog.debug("R4AMdnsMulticastManager", "unregisterService bEnabled:" + enabled);
        if (!enabled) {
            return;
        }

        this.enabled = false;
        unregisterInternal();
    }

    public final void unregisterInternal() {
        AppLog.debug("R4AMdnsMulticastManager", "unregisterServiceInternal bRegistering:" + registering
                + " bRegistered:" + registered);

        // While registration is still in flight nothing is done here; onServiceRegistered sees
        // enabled is false and calls back into this method.
        if (registered == false) {
            return;
        }

        // registered stays true until onServiceUnregistered confirms the removal.
        nsdManager.unregisterService(registrationListener);
    }


    public final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            AppLog.debug("R4AMdnsMulticastManager", "onRegistrationFailed");
            // Resetting enabled lets a later register call try again from scratch.
            registering = false;
            enabled = false;
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            serviceName = serviceInfo.getServiceName();
            AppLog.debug("R4AMdnsMulticastManager", "onServiceRegistered name:" + serviceName);
            registering = false;
            registered = true;

            if (enabled == false) {
                // pending unregisterService
                AppLog.debug("R4AMdnsMulticastManager", "onServiceRegistered has pending unregisterService");
                unregisterInternal();
            }
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            AppLog.debug("R4AMdnsMulticastManager", "onServiceUnregistered bEnabled:" + enabled);
            registered = false;

            if (enabled && registeredInfo != null) {
                // pending registerService
                AppLog.debug("R4AMdnsMulticastManager", "onServiceUnregistered has pending request info");
                registerInternal(registeredInfo);
            }
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // No state changes on failure, so registered stays true and a later unregister will
            // try again.
            AppLog.debug("R4AMdnsMulticastManager", "onUnregistrationFailed");
        }
    };
}
