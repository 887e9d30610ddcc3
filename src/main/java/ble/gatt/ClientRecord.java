/*
 * Queues outgoing data for one client of the local GATT server and sends each request as a
 * characteristic change with confirmation requested. A request that cannot be sent is finished at
 * once with status 37. A sent request is finished later by GattServer's onNotificationSent, with
 * the status reported there.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import app.ble.common.LogHelper;

public class ClientRecord extends AbstractRequestQueue {
   public BluetoothDevice device;
   public BluetoothGattServer server;
   public BluetoothGattCharacteristic characteristic;

   @Override
   public void performRequest(int type, byte[] requestData) {
      boolean result = false;
      if (type == 1) {
         if (this.characteristic.setValue(requestData)) {
            result = this.server.notifyCharacteristicChanged(this.device, this.characteristic, true);
            LogHelper.logInfo("MotoBleClientRecord", "notifyCharacteristicChanged result: " + result);
         } else {
            LogHelper.logDebug("MotoBleClientRecord", "The requested data could not be stored locally.");
         }
      } else {
         LogHelper.logDebug("MotoBleClientRecord", "Unsupported type = " + type);
      }

      // Only failed sends are finished here; a successful send waits for onNotificationSent.
      if (!result) {
         this.completeRequest("MotoBleClientRecord", 37);
      }
   }
}
