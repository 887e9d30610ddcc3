package ble.gatt;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import app.util.AppLog;

import com.motorola.bleservice.IGattRequestCallback;

public abstract class BaseGattDevice {
    public final BluetoothManager bluetoothManager;
    public Context context;
    public Handler handler;
    public Listener listener;

    public interface Listener {
    }

    public BaseGattDevice(Context context, BluetoothManager bluetoothManager, Listener callbackRegistry) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.listener = callbackRegistry;
    }
    /**
    * 没有 handler 时直接执行，否则投递到 handler（delay 大于 0 时延时投递）
    */
    public void post(Runnable runnable, long delay) {
        // Without a handler, the task runs at once on the caller's thread; delay is ignored and
        // exceptions are logged, not thrown. With a handler, a delay of 0 or less posts
        // immediately.
        Handler handler = this.handler;
        if (handler == null) {
            try {
                runnable.run();
            } catch (Exception e) {
                AppLog.warnWithThrowable("R4_BaseGattDevice", "Unhandled exception in callback", e);
            }
        } else if (delay > 0) {
            handler.postDelayed(runnable, delay);
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Releases the device's connection; a device that holds none has nothing to release.
     */
    public void cleanUp() {
    }

    /**
     * Queues data for the peer; only a device that keeps a request queue for one peer sends it.
     */
    public void sendGattRequest(int type, String address, byte[] data, IGattRequestCallback callback) {
    }

    /**
     * The peer's address, or null for a device without a single peer.
     */
    public String getAddress() {
        return null;
    }
}
