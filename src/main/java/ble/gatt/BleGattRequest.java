/*
 * Pairs the bytes of one GATT request with the callback for its result. The constructor keeps both
 * references as given and copies neither.
 */
package ble.gatt;

import com.motorola.bleservice.IGattRequestCallback;

public class BleGattRequest {
    // 结构体，这里面就两个变量，一个是数据，一个是回调接口，回调接口用于返回请求结果
    public IGattRequestCallback callback;
    /**
     * Passed to performRequest. A null callback is allowed; the result is then only logged.
     */
    public byte[] payload;

    public BleGattRequest(byte[] payload, IGattRequestCallback callback) {
        this.payload = payload;
        this.callback = callback;
    }
}
