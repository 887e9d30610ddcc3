/*
 * Keeps the values the advertisement is built from: device name bytes, device id, a version byte
 * and a per-package map of capability bits. The map is filled at construction from installed
 * packages whose meta-data carries the SUPPORT_CAPABILITY key. After that, PackageChangeReceiver
 * and the capability tasks keep it current, and they end in updateCapabilities and so in the
 * AdvertiseController's onCapabilityChanged. Screen, name and id changes go to the same
 * controller, and every listener call casts it to AdvertiseController. The constructor creates the
 * screen receiver, name observer and package receiver but does not register them.
 */
package app.ble.advertise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.ble.broadcast.DeviceNameUtils;
import app.ble.common.BleConstants;
import app.ble.common.BleUtils;
import app.ble.common.LogHelper;
import app.util.CommonUtils;

import b.y.ReadyForCapabilityUtils;

import com.motorola.bleservice.device.advertise.ScreenStatusChangeReceiver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CapabilityManager implements DeviceNameObserver.DeviceNameListener, ScreenStatusChangeReceiver.ScreenStatusListener {
    /**
     * Scan response payload; DeviceNameObserver replaces it when the system device name changes.
     */
    public byte[] deviceName;
    /**
     * Set by changeDeviceId. buildAdvertiseData copies it after the 4 header bytes of a 20-byte
     * block, so it must fit in 16 bytes.
     */
    public byte[] deviceId;
    /**
     * Goes into the high nibble of the first service-data byte: 2 when
     * CommonUtils.isMobileDesktopInstalled returns true, otherwise 1.
     */
    public byte version;

    public AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Keyed by package name. Each entry holds the capability read from the package's meta-data and
     * the one set at runtime by the app.
     */
    public HashMap<String, CapabilityInfo> capabilities = new HashMap<>();
    public ScreenStatusChangeReceiver screenReceiver;
    public DeviceNameObserver nameObserver;
    public PackageManager packageManager;
    public PackageChangeReceiver packageReceiver;

    public Context context;
    public CapabilityListener listener;

    public interface CapabilityListener {
        void onCapabilityChanged();

        void onScreenStatusChanged(int event);
    }

    public CapabilityManager(Context context, CapabilityListener listener) {
        this.screenReceiver = new ScreenStatusChangeReceiver(context, this);
        this.nameObserver = new DeviceNameObserver(new Handler(Looper.getMainLooper()));
        this.nameObserver.listener = this;
        this.packageReceiver = new PackageChangeReceiver();

        this.context = context;
        this.listener = listener;

        packageManager = context.getPackageManager();
        // Installed packages are scanned once here; later additions, changes and removals arrive
        // through PackageChangeReceiver.
        queryCapabilitiesFromApps(packageManager, this.capabilities);

        deviceName = DeviceNameUtils.getDeviceNameBytes(context, 27);

        if ( CommonUtils.isMobileDesktopInstalled(context) ) {
            version = 2;
        } else {
            version = 1;
        }
        LogHelper.logInfo("ReadyForAdvertiseHelper", "ver:" + version + " cap:" + BleConstants.capability);
    }

    @Override
    public void onScreenStateChange(int state) {
        CapabilityListener listener = this.listener;
        // A state of -1 is dropped and never reaches the controller.
        if (listener != null && state != -1) {
            ((AdvertiseController) listener).onScreenStatusChanged(state);
        }
    }

    /**
     * Ids that are equal by content are ignored, and two nulls count as equal. With notify false
     * the id is only stored and appears at the next payload build. With notify true it is pushed
     * only while advertising and only when the controller's needRestart is set.
     */
    public void changeDeviceId(byte[] deviceId, boolean notify) {
        LogHelper.logInfo("ReadyForAdvertiseHelper", "changeDeviceId isUpdate:" + notify + " preId:" + BleUtils.toHex(this.deviceId, "") + " newId:" + BleUtils.toHex(deviceId, ""));
        if (!Arrays.equals(this.deviceId, deviceId)) {
            this.deviceId = deviceId;
            if (notify && listener != null) {
                AdvertiseController controller = (AdvertiseController) listener;
                LogHelper.logInfo("ReadyForAdvertise", "onDeviceIdChanged needRestart:" + controller.needRestart
                        + " state:" + controller.advertising.get());
                if (controller.advertising.get() && controller.needRestart) {
                    // Retry once advertising has started if the update could not be applied now
                    controller.pendingAdvertiseData = !controller.updateAdvertisingData();
                }
            }
        }
    }

    /**
     * Entries start with capabilityFromApp -1, so they add no bits until an app value is set. A
     * null package list leaves the map unchanged.
     */
    private void queryCapabilitiesFromApps(final PackageManager packageManager, final HashMap<String, CapabilityInfo> capabilities) {
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        if (applicationInfos != null) {
            CapabilityInfo capabilityInfo;
            for (ApplicationInfo a : applicationInfos) {
                if (a.metaData != null && a.metaData.containsKey("com.motorola.bleservice.SUPPORT_CAPABILITY")) {
                    capabilityInfo = new CapabilityInfo(ReadyForCapabilityUtils.capabilityFromXml(packageManager, a), -1);
                    capabilities.put(a.packageName, capabilityInfo);
                }
            }
        }
    }

    /**
     * @param action 0 re-reads the capability declared in the package's meta-data,
     *               1 only notifies that the capabilities set by the app changed
     */
    public final void updateCapabilities(int action, final String packageName) {
        CapabilityInfo capabilityInfo;
        // A failed lookup yields 0 rather than removing the entry, so a package whose meta-data
        // can no longer be read keeps an entry with XML capability 0.
        if (action == 0) {
            int capability;
            try {
                capability = ReadyForCapabilityUtils.capabilityFromXml(packageManager, packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                LogHelper.logInfo("ReadyForCapabilityUtils", "queryCapabilitiesFromApps error:" + e);
                capability = 0;
            }
            if (capabilities.containsKey(packageName)) {
                capabilityInfo = capabilities.get(packageName);
                int old = capabilityInfo.capabilityFromXml;
                LogHelper.logInfo("ReadyForAdvertiseHelper", "xml preCap:" + Integer.toBinaryString(old) + " new cap:" + Integer.toBinaryString(capability));
                // An unchanged XML value returns before notifying, so no rebuild is triggered.
                // Every other path reaches the listener, including an action other than 0 or 1.
                if (old == capability) {
                    return;
                }
                capabilityInfo.capabilityFromXml = capability;
            } else {
                capabilityInfo = new CapabilityInfo(capability, -1);
                LogHelper.logWarn("ReadyForAdvertiseHelper", "xml add package:" + packageName + " cap:" + capability);
                capabilities.put(packageName, capabilityInfo);
            }
        } else if (action == 1) {
            LogHelper.logInfo("ReadyForAdvertiseHelper", "notifyCapabilityChange mCapabilitiesFromApp packageName:" + packageName);
        }
        if (listener != null) {
            ((AdvertiseController) listener).onCapabilityChanged();
        }
    }

    /**
     * Changed and added packages are re-read only when ReadyForCapabilityUtils.declaresCapability accepts the package.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Uri data = intent.getData();
            // The package name is the scheme-specific part of the package URI; intents without it
            // are ignored.
            String packageName = data != null ? data.getSchemeSpecificPart() : null;
            if (packageName == null) {
                return;
            }
            if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                if (ReadyForCapabilityUtils.declaresCapability(packageManager, packageName)) {
                    LogHelper.logInfo("ReadyForAdvertiseHelper", "package change packageName:" + packageName);
                    updateCapabilities(0, packageName);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                if (ReadyForCapabilityUtils.declaresCapability(packageManager, packageName)) {
                    LogHelper.logInfo("ReadyForAdvertiseHelper", "package add packageName:" + packageName);
                    updateCapabilities(0, packageName);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // A REMOVED broadcast with EXTRA_REPLACING belongs to an update, and the ADDED
                // broadcast that follows re-reads the package, so the entry is kept.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (!replacing) {
                    // Notifies only when the package had an entry, so removing an unrelated app
                    // causes no rebuild.
                    if (capabilities.containsKey(packageName)) {
                        capabilities.remove(packageName);
                        LogHelper.logInfo("ReadyForAdvertiseHelper", "package remove packageName:" + packageName);
                        if (listener != null) {
                            ((AdvertiseController) listener).onCapabilityChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A capabilityFromApp of -1 means the app never set a value; toString prints that case as text
     * instead of the binary form of -1.
     */
    public static class CapabilityInfo {
        public int capabilityFromXml;
        public int capabilityFromApp;

        public CapabilityInfo(int capabilityFromXml, int capabilityFromApp) {
            this.capabilityFromXml = capabilityFromXml;
            this.capabilityFromApp = capabilityFromApp;
        }

        @Override
        public String toString() {
            return "CapabilityInfo{" +
                    "capabilityFromXml=" + Integer.toBinaryString(capabilityFromXml) +
                    ", capabilityFromApp=" + (capabilityFromApp < 0 ? "not set -1" : Integer.toBinaryString(capabilityFromApp)) +
                    '}';
        }
    }
}
