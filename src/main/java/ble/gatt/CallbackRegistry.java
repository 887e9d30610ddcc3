/*
 * Holds IGattNotificationCallback instances keyed by integer, plus a Context, and serves as a
 * BaseGattDevice listener.
 */
package ble.gatt;

import android.content.Context;

import com.motorola.bleservice.IGattNotificationCallback;

import java.util.HashMap;

public class CallbackRegistry implements BaseGattDevice.Listener {
   public final HashMap<Integer, IGattNotificationCallback> callbacks = new HashMap();
   public final Context context;

   public CallbackRegistry(Context context) {
      this.context = context;
   }
}
