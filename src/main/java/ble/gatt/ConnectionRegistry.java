/*
 * Tracks GattClient records in two maps keyed by address. A BoundedLruMap built with 7 serves
 * lookup, pruning and address listing, and a plain HashMap is queried by hasRecord and
 * removeRecord. Pruning asks BluetoothManager for each record's GATT connection state, then cleans
 * up and drops each record that is not connected.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ConnectionRegistry {
   public final BluetoothManager bluetoothManager;
   public final BoundedLruMap<String, GattClient> lruRecords = new BoundedLruMap(7);
   public final HashMap<String, GattClient> recordsByAddress = new HashMap();
   public Context context;
   public BaseGattDevice.Listener listener;

   public ConnectionRegistry(Context context, BluetoothManager manager, BaseGattDevice.Listener listener) {
      this.context = context;
      this.bluetoothManager = manager;
      this.listener = listener;
   }

   public synchronized GattClient getRecord(String address) {
      return address == null ? null : this.lruRecords.get(address);
   }

   /**
    * Works on a snapshot list sorted by ClientAddressComparator, so removing entries from
    * lruRecords does not disturb the loop. A second snapshot then gives the addresses of the
    * records that remain, in the same order.
    */
   public final List<String> pruneAndGetAddresses() {
      List<GattClient> sorted = this.sortedRecords();

      GattClient client;
      int i;
      for(i = 0; i < sorted.size(); ++i) {
         client = sorted.get(i);
         BluetoothDevice device = client.device;
         // A record with no device keeps state 0, which is not STATE_CONNECTED, so it is pruned
         // like a disconnected one.
         int state = 0;
         if (device != null) {
            state = this.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
         }

         if (state != BluetoothProfile.STATE_CONNECTED) {
            client.cleanUp();
            this.removeLruRecord(client);
         }
      }

      List<String> addresses = new ArrayList();
      sorted = this.sortedRecords();

      for(i = 0; i < sorted.size(); ++i) {
         client = sorted.get(i);
         if (client != null) {
            addresses.add(client.getAddress());
         }
      }

      return addresses;
   }

   public final synchronized List<GattClient> sortedRecords() {
      List<GattClient> clients = new ArrayList(this.lruRecords.values());
      Collections.sort(clients, ClientAddressComparator.INSTANCE);
      return clients;
   }

   /**
    * Matches case-insensitively, unlike getRecord and hasRecord, and prunes stale records on every
    * call.
    */
   public synchronized boolean containsAddress(String address) {
      for (String known : this.pruneAndGetAddresses()) {
         if (known.equalsIgnoreCase(address)) {
            return true;
         }
      }

      return false;
   }

   /**
    * A null or empty address returns false without touching the map. Only recordsByAddress is
    * consulted, never lruRecords.
    */
   public synchronized boolean hasRecord(String address) {
      return !TextUtils.isEmpty(address) && this.recordsByAddress.containsKey(address);
   }

   public synchronized void removeLruRecord(GattClient record) {
      if (record != null) {
         this.lruRecords.remove(record.getAddress());
      }

   }

   public synchronized void removeRecord(GattClient record) {
      if (record != null) {
         this.recordsByAddress.remove(record.getAddress());
      }

   }
}
