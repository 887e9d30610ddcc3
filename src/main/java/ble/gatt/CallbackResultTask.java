/*
 * Delivers one result code to a remote request callback; AbstractRequestQueue posts it to the main
 * thread. A null callback is only logged, and a RemoteException from a dead callback is logged at
 * debug level and not rethrown.
 */
package ble.gatt;

import android.os.RemoteException;

import app.ble.common.LogHelper;

import com.motorola.bleservice.IGattRequestCallback;

public final class CallbackResultTask implements Runnable {
    // 回调接口
    public final IGattRequestCallback callback;
    // 结果码
    public final int resultCode;
    // 标签
    public final String tag;

    public CallbackResultTask(IGattRequestCallback callback, String tag, int resultCode) {
        this.callback = callback;
        this.tag = tag;
        this.resultCode = resultCode;
    }
    @Override
    public final void run() {
        if (this.callback != null) {
            try {
                LogHelper.logInfo(this.tag, "gattSendRequestCallback = " + this.resultCode);
                this.callback.onGattRequestResult(this.resultCode);
            } catch (RemoteException e) {
                LogHelper.logDebug(this.tag, e.toString());
            }
        } else {
            LogHelper.logInfo(this.tag, "callback is null.");
        }
    }
}
