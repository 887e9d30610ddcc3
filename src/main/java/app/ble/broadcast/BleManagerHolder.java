/*
 * Holds the BLE objects built from one application context: an advertise controller and a device
 * discovery, created in the constructor after CommonUtils.readIsPrcProperty runs. sInstance is a
 * public static slot that the constructor does not set.
 */
package app.ble.broadcast;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.ble.advertise.AdvertiseController;
import app.util.CommonUtils;

import com.motorola.bleservice.device.discovery.BleDeviceDiscovery;

public class BleManagerHolder {
    public BleDeviceDiscovery deviceDiscovery;
    public Context context;
    public AdvertiseController advertiseController;
    public static BleManagerHolder sInstance = null;

    public BleManagerHolder( Context appContext, BluetoothManager btManager) {
        context = appContext;
        advertiseController = new AdvertiseController(context, btManager);
        CommonUtils.readIsPrcProperty();
        deviceDiscovery = new BleDeviceDiscovery(context);
        btManager.getAdapter();
    }

}
