package ble.gatt;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import app.util.AppLog;

public abstract class BaseGattDevice {
    public final BluetoothManager bluetoothManager;
    public Context context;
    public Handler handler;
    public CallbackRegistry listener;

    public interface CallbackRegistry {
    }

    public BaseGattDevice(Context context, BluetoothManager bluetoothManager, CallbackRegistry callbackRegistry) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.listener = callbackRegistry;
    }
    /**
    * 没有 handler 时直接执行，否则投递到 handler（delay 大于 0 时延时投递）
    */
    public void post(Runnable runnable, int delay) {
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
}
