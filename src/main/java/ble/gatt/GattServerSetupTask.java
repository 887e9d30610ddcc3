/*
 * Sets up the GATT server and its service once: a run returns at once if serverOpen is set. With
 * Bluetooth enabled it opens the server if none exists, picks the service UUID by whether
 * isMobileDesktopInstalled returns true, and, when that service is not yet registered, builds it
 * with two characteristics that each carry a client-config descriptor preset to enable
 * indications. serverOpen ends up as the result of addService, so it stays false when Bluetooth is
 * off, opening fails, or the service already existed, and a later run repeats the steps.
 */
package ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import app.ble.common.BleConstants;
import app.ble.common.LogHelper;

import app.util.CommonUtils;

import common.text.TextBuilders;

public final class GattServerSetupTask implements Runnable {
    public final GattServer server;

    public GattServerSetupTask(GattServer gattServer) {
        this.server = gattServer;
    }
    @Override
    public final void run() {
        GattServer gattServer = this.server;
        if (gattServer.serverOpen) {
            LogHelper.logInfo("MotoBleGattServer", "ReadyFor gatt service has been created.");
            return;
        }
        LogHelper.logInfo("MotoBleGattServer", "Create gatt service for device type: 1");
        boolean serviceAdded = false;
        // Bluetooth off leaves serviceAdded false, so serverOpen is false and a later run tries
        // again.
        if (!gattServer.bluetoothManager.getAdapter().isEnabled()) {
            LogHelper.logDebug("MotoBleGattServer", "Bluetooth is turned off.");
        } else {
            // An already opened server is reused, so repeated runs do not open a second one.
            if (gattServer.server == null) {
                gattServer.server = gattServer.bluetoothManager.openGattServer(gattServer.context, gattServer.gattCallback);
            }
            BluetoothGattServer bluetoothGattServer = gattServer.server;
            if (bluetoothGattServer != null) {
                // Chosen on each run, so the UUID follows the current install state.
                gattServer.serviceUuid = CommonUtils.isMobileDesktopInstalled(gattServer.context) ? BleConstants.SECONDARY_UUID : BleConstants.PRIMARY_UUID;
                // If a service with this UUID is already registered nothing is built, and
                // serverOpen will end false.
                if (bluetoothGattServer.getService(gattServer.serviceUuid) == null) {
                    BluetoothGattService bluetoothGattService = new BluetoothGattService(gattServer.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    gattServer.readyCharacteristic = new BluetoothGattCharacteristic(BleConstants.CHARACTERISTIC_UUID_722, 40, BluetoothGattCharacteristic.PERMISSION_WRITE);
                    BluetoothGattDescriptor bluetoothGattDescriptor = new BluetoothGattDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE);
                    // The descriptor starts with the indication-enabled value before it is
                    // attached.
                    bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    boolean descriptorAdded = gattServer.readyCharacteristic.addDescriptor(bluetoothGattDescriptor);
                    LogHelper.logInfo("MotoBleGattServer", TextBuilders.newBuilder("ReadyFor descriptor added ").append(descriptorAdded ? "success." : "failed.").toString());
                    boolean characteristicAdded = bluetoothGattService.addCharacteristic(gattServer.readyCharacteristic);
                    LogHelper.logInfo("MotoBleGattServer", TextBuilders.newBuilder("ReadyFor characteristic added ").append(characteristicAdded ? "success." : "failed.").toString());
                    gattServer.pairingCharacteristic = new BluetoothGattCharacteristic(BleConstants.CHARACTERISTIC_UUID_724, 40, BluetoothGattCharacteristic.PERMISSION_WRITE);
                    BluetoothGattDescriptor bluetoothGattDescriptor2 = new BluetoothGattDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE);
                    bluetoothGattDescriptor2.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    boolean pairDescriptorAdded = gattServer.pairingCharacteristic.addDescriptor(bluetoothGattDescriptor2);
                    LogHelper.logInfo("MotoBleGattServer", TextBuilders.newBuilder("ReadyFor pair descriptor added ").append(pairDescriptorAdded ? "success." : "failed.").toString());
                    boolean pairCharacteristicAdded = bluetoothGattService.addCharacteristic(gattServer.pairingCharacteristic);
                    LogHelper.logInfo("MotoBleGattServer", TextBuilders.newBuilder("ReadyFor pair characteristic added ").append(pairCharacteristicAdded ? "success." : "failed.").toString());
                    // Only this result can set serverOpen to true.
                    serviceAdded = gattServer.server.addService(bluetoothGattService);
                    TextBuilders.logResult("Gatt server add ReadyFor gatt service: ", serviceAdded, "MotoBleGattServer");
                } else {
                    LogHelper.logInfo("MotoBleGattServer", TextBuilders.newBuilder("Gatt server already has ReadyFor gatt service: ").append(gattServer.serviceUuid).toString());
                }
            } else {
                LogHelper.logDebug("MotoBleGattServer", "Open gatt server failed.");
            }
        }
        gattServer.serverOpen = serviceAdded;
        LogHelper.logInfo("MotoBleGattServer", TextBuilders.newBuilder("init ReadyFor gatt service = ").append(gattServer.serverOpen).toString());
    }
}
