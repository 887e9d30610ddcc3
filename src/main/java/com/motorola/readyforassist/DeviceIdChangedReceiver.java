/*
 * Rotates the device id advertised over BLE when the change-broadcast action arrives. If the
 * device is visible and BLE permissions are granted, it builds new broadcast bytes from the stored
 * base64 device id and a freshly generated nonce. It then hands those bytes to the bound BLE
 * service, updates mDNS, and notifies the manager's connection listeners. A visible device then
 * has its rotation alarm started again, while an invisible one has it cancelled.
 */
package com.motorola.readyforassist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import app.ble.common.BleUtils;
import app.ble.common.LogHelper;
import app.ble.broadcast.BleBroadcastHelper;
import app.device.BleServiceManager;
import app.mdns.gatt.MdnsManager;
import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.bleservice.IMotoBleService;

public class DeviceIdChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceIdChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.motorola.zenvetra.action_change_broadcast_device_id".equals(action)) {
            boolean isVisible = CommonUtils.isDeviceVisible(context);
            boolean hasPermission = BleUtils.hasBlePermissions(context);

            AppLog.debug(TAG,
                "receive ACTION_CHANGE_BROADCAST_DEVICE_ID:" + isVisible + " permission:" + hasPermission);

            // Visibility alone decides whether the alarm keeps running, so without permission the
            // id is not rotated on this firing but the alarm is still started.
            if (isVisible) {
                if (hasPermission) {
                    BleServiceManager manager = BleServiceManager.getInstance(context);
                    LogHelper.logInfo("BleBroadcastHelper", "newNonceDeviceIdBytes");
                    // A fresh nonce is stored and mixed into the broadcast device id
                    byte[] deviceIdBytes = BleBroadcastHelper.buildBroadcastBytes(
                        BleBroadcastHelper.decodeBase64(BleBroadcastHelper.getDeviceId(context)),
                        BleBroadcastHelper.currentNonce = BleBroadcastHelper.generateNonce());
                    AppLog.debug("BleServiceManager",
                        "changeBleBroadcastDeviceId mMotoBleService:" + manager.bleService);
                    IMotoBleService bleService = manager.bleService;
                    // If the BLE service is not bound yet, neither BLE nor mDNS gets the new id,
                    // yet listeners are still told onReady.
                    if (bleService != null) {
                        try {
                            bleService.changeDeviceId(deviceIdBytes);
                            // mDNS is updated only after changeDeviceId returned without a
                            // RemoteException.
                            MdnsManager.getInstance(manager.context).changeDeviceId();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Locks the listeners collection itself, so code that synchronizes on the same
                    // object cannot modify it while the onReady callbacks run.
                    synchronized (manager.listeners) {
                        for (BleServiceManager.ConnectionListener callback : manager.listeners) {
                            callback.onReady();
                        }
                    }
                }
                BleBroadcastHelper.startChangeDeviceIdAlarm(context);

            } else {
                BleBroadcastHelper.cancelChangeDeviceIdAlarm(context);
            }
        }
    }
}
