/*
 * Answers the Wi-Fi P2P calls that Robolectric's own shadow leaves unanswered, and keeps a group
 * record for the other shadowed calls. Device info and discovery state reach their listeners
 * through posts to the main looper. discoverPeers sets the shared discoveryState field to started,
 * and later requestDiscoveryState calls report that value. createGroup stores a group owned by
 * this device with setGroupInfo before handing the listener to Robolectric's shadow, and
 * removeGroup clears that group the same way.
 */
package com.motorola.zenvetra;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stands in for the phone's Wi-Fi P2P service where Robolectric's shadow has no answer: this device's info, the
 * peer-discovery state and peer discovery; and a created group exists (with its name and passphrase) until it is
 * removed. Use with {@code @Config(shadows = WifiP2pShadow.class)}.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pShadow extends ShadowWifiP2pManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * It is public so a test can preset the state. It starts as stopped, and within this class
     * only discoverPeers changes it.
     */
    public int discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;

    @Implementation
    protected void requestDeviceInfo(WifiP2pManager.Channel channel, WifiP2pManager.DeviceInfoListener listener) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = Build.MODEL;
        main.post(() -> listener.onDeviceInfoAvailable(device));
    }

    @Implementation
    protected void requestDiscoveryState(WifiP2pManager.Channel channel, WifiP2pManager.DiscoveryStateListener listener) {
        // The state is read here rather than inside the post, so the listener gets the state as it
        // was at this call, even if discoverPeers runs before the post does.
        int state = discoveryState;
        main.post(() -> listener.onDiscoveryStateAvailable(state));
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discoveryState = WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED;
        main.post(listener::onSuccess);
    }

    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(config.getNetworkName());
        group.setPassphrase(config.getPassphrase());
        group.setIsGroupOwner(true);
        // The group is stored before super.createGroup answers the listener, so a success handler
        // that asks for group info on this channel already finds the group.
        setGroupInfo(channel, group);
        super.createGroup(channel, config, listener);
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // The group is cleared before super.removeGroup answers, so a group-info request after
        // removal finds no group.
        setGroupInfo(channel, null);
        super.removeGroup(channel, listener);
    }
}
