package ble.gatt;

public final class DispatchTask implements Runnable {
    public final AbstractRequestQueue owner;
    // 本地请求实体
     public final BleGattRequest request;

    public DispatchTask(AbstractRequestQueue owner, BleGattRequest request) {
        this.owner = owner;
        this.request = request;
    }
    /**
     * Runs on the owner's single-thread executor and reads owner.type when it runs, not when it
     * was queued.
     */
    @Override
    public final void run() {
        this.owner.performRequest(this.owner.type, this.request.payload);
    }
}
