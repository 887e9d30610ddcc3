/*
 * Watches the Settings.Global device name. On a change it rebuilds the name bytes held by its
 * CapabilityManager listener and pushes a new scan response to the AdvertiseController behind that
 * manager. register and unregister check the registered flag, so repeated calls leave at most one
 * registration. The listener must be a CapabilityManager whose own listener is an
 * AdvertiseController, or the casts in onChange throw.
 */
package app.ble.advertise;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import app.ble.broadcast.DeviceNameUtils;
import app.ble.common.LogHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceNameObserver extends ContentObserver {
    public DeviceNameListener listener;
    public AtomicBoolean registered = new AtomicBoolean(false);

    public DeviceNameObserver(Handler handler) {
        super(handler);
    }

    public void register(Context context) {
        if (registered.get()) {
            LogHelper.logInfo("DeviceNameContentObserver", "already register");
        } else {
            registered.set(true);
            Uri uri = Settings.Global.getUriFor(Settings.Global.DEVICE_NAME);
            ContentResolver contentResolver = context.getContentResolver();
            // With notifyForDescendants false, only the device name URI itself triggers onChange.
            contentResolver.registerContentObserver(uri, false, this);
        }
    }

    public void unregister(Context context) {
        if (!registered.get()) {
            LogHelper.logInfo("DeviceNameContentObserver", "already unregister");
        } else {
            registered.set(false);
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.unregisterContentObserver(this);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        DeviceNameListener listener = this.listener;
        if (listener != null) {
            CapabilityManager manager = (CapabilityManager) listener;
            LogHelper.logInfo("ReadyForAdvertiseHelper", "device name change");
            // Passes the same length argument, 27, as the CapabilityManager constructor, so both
            // builds produce comparable bytes.
            manager.deviceName = DeviceNameUtils.getDeviceNameBytes(manager.context, 27);
            CapabilityManager.CapabilityListener capabilityListener = manager.listener;
            if (capabilityListener != null) {
                AdvertiseController controller = (AdvertiseController) capabilityListener;
                LogHelper.logInfo("ReadyForAdvertise", "onDeviceNameChanged needRestart:" + controller.needRestart
                        + " state:" + controller.advertising.get());
                // When not advertising or when needRestart is false, only the stored bytes change,
                // and they are sent at the next start.
                if (controller.advertising.get() && controller.needRestart) {
                    // Retry once advertising has started if the update could not be applied now
                    controller.pendingScanResponseData = !controller.updateScanResponseData();
                }
            }
        }
    }

    /**
     * Has no methods; onChange casts the listener to CapabilityManager to reach the name bytes and
     * the controller.
     */
    public interface DeviceNameListener {
    }
}
