/*
 * Startup Runnable that asks BleBroadcastHelper for the device id through the application context
 * and keeps nothing it returns.
 */
package app.core.assist.startup;

import app.ble.broadcast.BleBroadcastHelper;

import com.motorola.zenvetra.application.GlobalApp;

/**
 * First task on the application's executor: makes sure the persistent BLE device id exists (it is
 * generated and written on first use) before CheckPairedDevicesTask starts advertising with it.
 */
public final class InitBleTask implements Runnable {
    public final GlobalApp application;

    public InitBleTask(GlobalApp application) {
        this.application = application;
    }

    @Override
    public final void run() {
        // The returned id is discarded; only the call's effect matters here.
        BleBroadcastHelper.getDeviceId(this.application.getApplicationContext());
    }
}
