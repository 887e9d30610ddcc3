/*
 * Cancels the GATT server connection of the client with the given address, found through the
 * owning receiver's GattServer. An unknown address or a missing BluetoothGattServer is only
 * logged. requireNonNull throws NullPointerException when the receiver holds no GattServer.
 */
package ble.gatt;

import android.bluetooth.BluetoothGattServer;

import app.ble.common.LogHelper;

import java.util.Objects;

public final class DisconnectTask implements Runnable {
    public final String address;
    public final GattServer.GattServerReceiver owner;

    public DisconnectTask(GattServer.GattServerReceiver owner, String address) {
        this.owner = owner;
        this.address = address;
    }
    @Override
    public final void run() {
        GattServer.GattServerReceiver gattServerReceiver = this.owner;
        String address = this.address;
        GattServer gattServer = gattServerReceiver.gattServer;
        Objects.requireNonNull(gattServer);
        LogHelper.logInfo("MotoBleGattServer", "disconnectGattClient: " + address);
        ClientRecord client = gattServer.findClient(address);
        if (client == null) {
            LogHelper.logWarn("MotoBleGattServer", "Client " + address + " doesn't exist.");
            return;
        }
        BluetoothGattServer bluetoothGattServer = gattServer.server;
        if (bluetoothGattServer == null) {
            LogHelper.logWarn("MotoBleGattServer", "mBluetoothGattServer is null");
        } else {
            bluetoothGattServer.cancelConnection(client.device);
        }
    }
}
