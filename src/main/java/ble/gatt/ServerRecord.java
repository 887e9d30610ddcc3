/*
 * Queues outgoing data for one remote GATT server reached through a BluetoothGatt connection, and
 * carries that connection's pairing and readiness flags. Each type 1 request is written to the
 * first characteristic in characteristics whose UUID equals CHARACTERISTIC_UUID_722. Any failure
 * along the way finishes the request at once with status 37. close runs runNextPending while
 * holding the shared lock.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.ble.common.BleConstants;
import app.ble.common.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ServerRecord extends AbstractRequestQueue {
   public ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList();
   public BluetoothGatt gatt;
   public BluetoothGattDescriptor descriptor;
   public int localBondState;
   public int mtu = 0;
   public boolean connected = false;
   public boolean needPair = false;
   public boolean bonding = false;
   public boolean reconnectPending = false;
   public boolean exchangingPairState = false;
   public boolean waitingConsentPair = false;
   public boolean ready = false;

   @Override
   public void performRequest(int type, byte[] requestData) {
      boolean result = false;
      BluetoothGattCharacteristic readyCharacteristic = null;
      if (type == 1) {
         // The search stops at the first match. Other request types skip the search, so
         // readyCharacteristic stays null and nothing is written.
         Iterator<BluetoothGattCharacteristic> iterator = this.characteristics.iterator();

         while(iterator.hasNext()) {
            BluetoothGattCharacteristic characteristic = iterator.next();
            if (BleConstants.CHARACTERISTIC_UUID_722.equals(characteristic.getUuid())) {
               readyCharacteristic = characteristic;
               LogHelper.logInfo("MotoBleServerRecord", "ReadyFor characteristic found.");
               break;
            }
         }
      } else {
         LogHelper.logDebug("MotoBleServerRecord", "Unsupported type = " + type);
      }

      // The write can fail in three ways before it starts: no matching characteristic, no gatt, or
      // a value that could not be stored. Each of these leaves result false.
      if (readyCharacteristic != null) {
         if (this.gatt != null) {
            if (readyCharacteristic.setValue(requestData)) {
               result = this.gatt.writeCharacteristic(readyCharacteristic);
               LogHelper.logInfo("MotoBleServerRecord", "sendGattRequest writeCharacteristic: type = " + type + ", result = " + result);
            } else {
               LogHelper.logDebug("MotoBleServerRecord", "The requested data could not be stored locally.");
            }
         } else {
            LogHelper.logDebug("MotoBleServerRecord", "Exception: No available server device.");
         }
      }

      // A true result from writeCharacteristic only means the write was started, so that request
      // is left open and is not finished here.
      if (!result) {
         this.completeRequest("MotoBleServerRecord", 37);
      }
   }

   public void close() {
      // Holding lock keeps this call from interleaving with any other code that synchronizes on
      // the same object.
      synchronized(this.lock) {
         this.runNextPending("MotoBleServerRecord");
      }
   }
}
