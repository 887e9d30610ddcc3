/*
 * Process-wide holder that ties together a GATT server, callback and connection registries and an
 * adapter, and creates itself on the first getInstance call. It passes request results to remote
 * callbacks and starts server setup on the server's own single-thread executor.
 */
package ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.os.RemoteException;

import app.ble.common.LogHelper;

import com.motorola.bleservice.IGattRequestCallback;

import java.util.concurrent.Executors;

public class BleGattManager {
   public static BleGattManager instance;
   public GattServer server;
   public CallbackRegistry notifications;
   public ConnectionRegistry registry;
   public BluetoothAdapter adapter;

   /**
    * Double-checked creation: the class lock is taken only while instance is still null, so later
    * calls return without locking.
    */
   public static BleGattManager getInstance() {
      if (instance == null) {
         synchronized(BleGattManager.class) {
            if (instance == null) {
               instance = new BleGattManager();
            }
         }
      }

      return instance;
   }

   /**
    * A RemoteException from a remote caller is logged and swallowed here, so it never reaches the
    * code reporting the result.
    */
   public final void notifyGattResult(IGattRequestCallback callback, int statusOrHandle) {
      try {
         callback.onGattRequestResult(statusOrHandle);
      } catch (RemoteException e) {
         LogHelper.logDebug("MotoBleGattManager", e.toString());
      }

   }

   /**
    * The server field must already be assigned. An executor is created only when it is null, which
    * closeServer sets it back to, so setup tasks run one at a time on a single thread.
    */
   public void startServerTask() {
      GattServer server = this.server;
      if (server.executor == null) {
         server.executor = Executors.newSingleThreadExecutor();
      }
      server.executor.submit(new GattServerSetupTask(server));
   }
}
