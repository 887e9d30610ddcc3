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
    /**
     * Posted to the main handler. A null callback is only logged. A RemoteException means the
     * remote side is gone; it is logged and the result is dropped.
     */
    @Override
    public final void run() {
        IGattRequestCallback localCallback = this.callback;
        String localTag = this.tag;
        int localResultCode = this.resultCode;
        if (localCallback != null) {
            try {
                LogHelper.logInfo(localTag, "gattSendRequestCallback = " + localResultCode);
                localCallback.onGattRequestResult(localResultCode);
            } catch (RemoteException e) {
                LogHelper.logDebug(localTag, e.toString());
            }
        } else {
            LogHelper.logInfo(localTag, "callback is null.");
        }
    }
}
