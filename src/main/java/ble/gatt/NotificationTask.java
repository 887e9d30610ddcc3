/*
 * Hands GATT notification data from a peer to the callback that the owner's CallbackRegistry holds
 * for the notification type. A successful callback ends the run. When the callback is missing or
 * dies, type 1 data is sent as a broadcast limited to this app's package and to receivers holding
 * the BLUETOOTH permission, and other types are dropped.
 */
package ble.gatt;

import android.content.Intent;
import android.os.RemoteException;

import app.ble.common.BleUtils;
import app.ble.common.LogHelper;

import com.motorola.bleservice.IGattNotificationCallback;

public class NotificationTask implements Runnable {
    // mac 地址
    public final String address;
    public final BaseGattDevice owner;
    // 数据
    public final byte[] value;
    // 区分类型
    public final int type;

    public NotificationTask(BaseGattDevice owner, int type, String address, byte[] value) {
        this.owner = owner;
        this.type = type;
        this.address = address;
        this.value = value;
    }

    /**
     * The listener must be a CallbackRegistry. With no listener nothing happens. A dead callback is
     * removed and this falls through to the broadcast path. For types other than 1 without a
     * working callback, the data is dropped.
     */
    @Override
    public void run() {
        BaseGattDevice.Listener listener = this.owner.listener;
        if (listener != null) {
            // The cast throws ClassCastException for any other Listener implementation.
            CallbackRegistry registry = (CallbackRegistry) listener;
            IGattNotificationCallback callback = registry.callbacks.get(this.type);
            if (callback != null) {
                try {
                    LogHelper.logInfo("MotoBleGattNotification", "onGattNotificationCallback: " + this.address
                            + ", type = " + this.type + ", value = " + BleUtils.toHex(this.value, " "));
                    callback.onGattNotificationResult(this.address, this.value);
                    // Returning here skips the broadcast, so data is delivered one way only.
                    return;
                } catch (RemoteException e) {
                    LogHelper.logDebug("MotoBleGattNotification", "Callback died, remove it: " + e);
                    // With the dead callback removed, later notifications of this type go straight
                    // to the fallback.
                    registry.callbacks.remove(Integer.valueOf(this.type));
                }
            }
            // 没有可用回调时，以广播形式发送数据
            if (this.type == 1) {
                LogHelper.logWarn("MotoBleGattNotification", "ReadyFor app doesn't register callback.");
                LogHelper.logInfo("MotoBleGattNotification",
                        "broadcastGattData: address = " + this.address + ", data = " + BleUtils.toHex(this.value, " "));
                Intent intent = new Intent("com.motorola.bleservice.action.GATT_DATA_RECEIVED");
                // Restricting the broadcast to the app's own package keeps other apps from
                // receiving the data.
                intent.setPackage(registry.context.getPackageName());
                intent.putExtra("address", this.address);
                intent.putExtra("data", this.value);
                registry.context.sendBroadcast(intent, "android.permission.BLUETOOTH");
            }
        }
    }
}
