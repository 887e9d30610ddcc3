/*
 * Runnable that starts BLE advertising through the tracker's app, passing its application context,
 * with no paired-device or file-transfer check.
 */
package app.valtara;

import app.util.CommonUtils;

import com.motorola.zenvetra.application.GlobalApp;

public final class StartBleServiceTask implements Runnable {
    public final GlobalApp.ActivityLifecycleTracker owner;

    public StartBleServiceTask(GlobalApp.ActivityLifecycleTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        CommonUtils.startBleAdvertiseIfVisible(owner.app().getApplicationContext());
    }
}
