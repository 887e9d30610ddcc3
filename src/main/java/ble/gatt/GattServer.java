/*
 * Hosts the local GATT service that remote clients write to. A write to the ReadyFor
 * characteristic is acknowledged, registers the sender as a ClientRecord if it is new, and posts a
 * NotificationTask carrying the written bytes. A write to the pairing characteristic is
 * acknowledged and answered with a pairing-status notification. The bond-state receiver is
 * registered when a client is added and removed after a notification to a known client is sent. A
 * disconnect finishes the client's request and then drops its record.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.ble.common.BleUtils;
import app.ble.common.LogHelper;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class GattServer extends BaseGattDevice {
   public UUID serviceUuid;
   /**
    * Keyed by device address; add, find, has, the disconnect removal and closeServer all lock on
    * this map.
    */
   public final HashMap<String, ClientRecord> clients = new HashMap();
   public BluetoothGattServer server;
   public BluetoothGattCharacteristic readyCharacteristic;
   public BluetoothGattCharacteristic pairingCharacteristic;
   public ExecutorService executor;
   public boolean serverOpen = false;
   public boolean pairingReceiverRegged = false;
   public final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
      @Override
      public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
         String address;
         // Characteristics are matched by equals against the two stored references. Any other
         // characteristic takes the GATT_WRITE_NOT_PERMITTED branch.
         if (characteristic.equals(GattServer.this.readyCharacteristic)) {
            address = device.getAddress();
            LogHelper.logInfo("MotoBleGattServer", address + " client->server [ReadyFor] write data = " + BleUtils.toHex(value, " "));
            // The write is acknowledged before any client bookkeeping, and no value is echoed
            // back.
            GattServer.this.server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, (byte[])null);
            // Only an address not yet known gets a new record, and that step also registers the
            // bond-state receiver if it is off.
            if (!GattServer.this.hasClient(address)) {
               GattServer.this.addClient(address, device, 1);
            }

            // The written bytes go to a NotificationTask of type 1, passed to post with 0. The
            // task is handed off through post rather than run inside this callback.
            GattServer.this.post(new NotificationTask(GattServer.this, 1, address, value), 0);
         } else if (characteristic.equals(GattServer.this.pairingCharacteristic)) {
            GattServer.this.server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, (byte[])null);
            address = device.getAddress();
            if (!GattServer.this.hasClient(address)) {
               GattServer.this.addClient(address, device, 1);
            }

            LogHelper.logWarn("MotoBleGattServer", "Ble pair feature is disabled or unsupported, return 0x28");
            // -1 is not a bond state, so notifyPairingStatus falls to its default branch and
            // notifies byte 40, which is the 0x28 named in the log.
            GattServer.this.notifyPairingStatus(device, -1);
         } else {
            LogHelper.logWarn("MotoBleGattServer", "Unsupported write characteristic, ignore it.");
            GattServer.this.server.sendResponse(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED, offset, (byte[])null);
         }

      }

      @Override
      public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
         String address = device.getAddress();
         LogHelper.logInfo("MotoBleGattServer", "onConnectionStateChange: device name = " + device.getName() + "; address = " + address + "; status = " + status + "; newState = " + newState);
         // Only disconnects are acted on; every other state is just logged.
         if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ClientRecord record = GattServer.this.findClient(address);
            if (record != null) {
               LogHelper.logInfo("MotoBleGattServer", "Delete client: " + address);
               // The record's request is completed with 37, the same status performRequest uses
               // for a failed send, before the record leaves the map.
               record.completeRequest("MotoBleGattServer", 37);
               synchronized(GattServer.this.clients) {
                  GattServer.this.clients.remove(address);
               }
            } else {
               LogHelper.logInfo("MotoBleGattServer", "Ignore unknown address: " + address);
            }
         }

      }

      @Override
      public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
         LogHelper.logInfo("MotoBleGattServer", "onDescriptorWriteRequest value: " + BleUtils.toHex(value, " ") + " responseNeeded: " + responseNeeded);
         // The descriptor keeps the written value. When a response is requested, the same bytes
         // are echoed back with GATT_SUCCESS.
         descriptor.setValue(value);
         if (responseNeeded) {
            GattServer.this.server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
         }

      }

      @Override
      public void onMtuChanged(BluetoothDevice device, int mtu) {
         LogHelper.logInfo("MotoBleGattServer", "onMtuChanged: address = " + device.getAddress() + " mtu = " + mtu);
      }

      @Override
      public void onNotificationSent(BluetoothDevice device, int status) {
         String address = device.getAddress();
         LogHelper.logError("MotoBleGattServer", "onNotificationSent: " + address + " status = " + status);
         ClientRecord clientRecord = GattServer.this.findClient(address);
         if (clientRecord != null) {
            // Completion uses the status reported for this notification. The receiver is then
            // removed for whichever known client this is. Because addClient runs only for unknown
            // addresses, bond changes stop being followed until a new address writes.
            clientRecord.completeRequest("MotoBleGattServer", status);
            if (GattServer.this.pairingReceiverRegged) {
               LogHelper.logInfo("MotoBleGattServer", "unregisterPairingStateReceiver");
               GattServer.this.pairingReceiverRegged = false;
               GattServer.this.context.unregisterReceiver(GattServer.this.pairingReceiver);
            }
         }

      }

      @Override
      public void onServiceAdded(int status, BluetoothGattService service) {
         LogHelper.logInfo("MotoBleGattServer", "onServiceAdded: " + service.getUuid().toString() + ", status = " + status);
      }
   };
   /**
    * The same instance is used for both registerReceiver and unregisterReceiver, and the two calls
    * must pass the same object.
    */
   public final GattServerReceiver pairingReceiver = new GattServerReceiver();

   public class GattServerReceiver extends BroadcastReceiver {
      public final GattServer gattServer = GattServer.this;

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         LogHelper.logInfo("MotoBleGattServer", "GattServer pairing state onReceive: " + action);
         // Bond changes are acted on only for addresses present in clients; the others are logged
         // and ignored.
         if (TextUtils.equals("android.bluetooth.device.action.BOND_STATE_CHANGED", action)) {
            BluetoothDevice remoteDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            String remoteAddr = remoteDevice != null ? remoteDevice.getAddress() : null;
            // If the extra is missing, the value is Integer.MIN_VALUE, which matches neither
            // branch below, so nothing is notified.
            int bondedState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
            LogHelper.logInfo("MotoBleGattServer", "Device " + remoteAddr + " bond state: " + bondedState);
            if (GattServer.this.findClient(remoteAddr) != null) {
               // BOND_BONDED notifies byte 0. BOND_NONE notifies byte 39 and then posts a
               // DisconnectTask with 200L, where the ReadyFor path passes 0. Intermediate states
               // such as BOND_BONDING send nothing.
               if (bondedState == BluetoothDevice.BOND_BONDED) {
                  GattServer.this.notifyPairingStatus(remoteDevice, BluetoothDevice.BOND_BONDED);
               } else if (bondedState == BluetoothDevice.BOND_NONE) {
                  GattServer.this.notifyPairingStatus(remoteDevice, BluetoothDevice.BOND_NONE);
                  // The task receives this receiver, whose gattServer field leads back to the
                  // outer server.
                  GattServer.this.post(new DisconnectTask(this, remoteAddr), 200L);
               }
            } else {
               LogHelper.logDebug("MotoBleGattServer", "Ignore unknown device bond state: " + remoteAddr);
            }
         } else if (TextUtils.equals("android.bluetooth.device.action.PAIRING_REQUEST", action)) {
            BluetoothDevice remoteDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            LogHelper.logInfo("MotoBleGattServer", "Bond request device: " + (remoteDevice != null ? remoteDevice.getAddress() : null));
         }

      }
   };

   /**
    * This constructor does not set the server, the characteristics or the service UUID. The write
    * callbacks compare against readyCharacteristic and pairingCharacteristic, so those must be
    * assigned before clients write.
    */
   public GattServer(Context context, BluetoothManager manager, BaseGattDevice.Listener listener) {
      super(context, manager, listener);
      this.handler = new Handler(Looper.getMainLooper());
   }

   /**
    * A new record replaces any earlier record for the address. It takes the current server and the
    * ReadyFor characteristic, so its queued requests go out as ReadyFor notifications. Receiver
    * registration runs after the lock is released.
    */
   public final void addClient(String address, BluetoothDevice device, int type) {
      synchronized(this.clients) {
         ClientRecord clientRecord = new ClientRecord();
         clientRecord.type = type;
         clientRecord.address = address;
         clientRecord.device = device;
         clientRecord.server = this.server;
         clientRecord.characteristic = this.readyCharacteristic;
         this.clients.put(address, clientRecord);
         LogHelper.logInfo("MotoBleGattServer", "addClientRecord: " + address + ", type = " + type);
      }
      registerPairingReceiver();
   }

   /**
    * Bond changes of the clients are followed from the first client on, until the next
    * notification is sent; a call while registered does nothing.
    */
   public final void registerPairingReceiver() {
      // The flag is set before registering and cleared in onNotificationSent before unregistering,
      // so each registerReceiver is paired with exactly one unregisterReceiver.
      if (!this.pairingReceiverRegged) {
         LogHelper.logInfo("MotoBleGattServer", "registerPairingStateReceiver");
         this.pairingReceiverRegged = true;
         IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
         intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
         this.context.registerReceiver(this.pairingReceiver, intentFilter);
      }
   }

   public final ClientRecord findClient(String address) {
      synchronized(this.clients) {
         return this.clients.get(address);
      }
   }

   public boolean hasClient(String address) {
      synchronized(this.clients) {
         return this.clients.containsKey(address);
      }
   }

   // Maps a bond state to the status byte notified on the pairing characteristic.
   public final void notifyPairingStatus(BluetoothDevice device, int bleStatus) {
      byte[] result;
      // For example, BOND_BONDED gives {0} and BOND_NONE gives {39}. BOND_BONDING, or any other
      // value such as the -1 sent from a pairing write, gives {40}.
      switch (bleStatus) {
         case BluetoothDevice.BOND_NONE:
            result = new byte[]{39};
            break;
         case BluetoothDevice.BOND_BONDING:
         default:
            result = new byte[]{40};
            break;
         case BluetoothDevice.BOND_BONDED:
            result = new byte[]{0};
      }

      boolean notifyResult = false;
      // If setValue fails, nothing is sent and the logged result stays false.
      if (this.pairingCharacteristic.setValue(result)) {
         notifyResult = this.server.notifyCharacteristicChanged(device, this.pairingCharacteristic, true);
      }

      LogHelper.logInfo("MotoBleGattServer", "Notify local pairing status " + bleStatus + ", result: " + notifyResult);
   }

   /**
    * Steps run in this order: stop the executor with shutdownNow, cancel every tracked connection
    * while the server still exists, remove services, close, then reset the open state and UUID.
    * Clients are cleared even when there is no server.
    */
   public void closeServer() {
      LogHelper.logInfo("MotoBleGattServer", "Close all ble gatt server.");
      if (this.executor != null) {
         this.executor.shutdownNow();
         // Setting the executor to null lets startServerTask create a fresh one next time.
         this.executor = null;
      }

      if (this.server != null) {
         synchronized(this.clients) {
            for (ClientRecord client : this.clients.values( ) ) {
               this.server.cancelConnection( client.device );
            }
         }

         this.server.clearServices( );

         // If close throws, the exception is only logged, and the fields below are still reset.
         try {
            this.server.close( );
         } catch (Exception err) {
            LogHelper.logDebug( "MotoBleGattServer", err.toString( ) );
         }

         this.server = null;
         this.serverOpen = false;
         this.serviceUuid = null;
      } else {
         LogHelper.logWarn("MotoBleGattServer", "closeGattServer: mBluetoothGattServer is null");
      }

      synchronized(this.clients) {
         this.clients.clear();
      }
   }
}
