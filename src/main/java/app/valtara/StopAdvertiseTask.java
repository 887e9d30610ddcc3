/*
 * Acts only when no paired devices are stored and file transfer is disabled, and then only when
 * stopAdvertise is true, by calling startReadyForAdvertise with the value 4. Any paired device or
 * enabled file transfer leaves advertising untouched.
 */
package app.valtara;

import app.ble.broadcast.DeviceNameUtils;
import app.db.PairedDevice;
import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.zenvetra.application.GlobalApp;

import java.util.List;

public final class StopAdvertiseTask implements Runnable {
    public final GlobalApp.ActivityLifecycleTracker owner;
    public final boolean stopAdvertise;

    public StopAdvertiseTask(GlobalApp.ActivityLifecycleTracker owner, boolean stopAdvertise) {
        this.owner = owner;
        this.stopAdvertise = stopAdvertise;
    }

    @Override
    public final void run() {
        List<PairedDevice> pairedDevices = CommonUtils.getPairedDevices(owner.app().getApplicationContext());
        // A null list counts as empty.
        if (pairedDevices == null || pairedDevices.size() == 0) {
            boolean fileTransferEnabled = CommonUtils.isFileTransferEnabled(owner.app().getApplicationContext());
            AppLog.info("GlobalApp", "onActivityStopped fileTransferSwitch = " + fileTransferEnabled);
            if (!fileTransferEnabled) {
                AppLog.debug("GlobalApp", "onActivityStopped stopReadyForAdvertise");
                // With stopAdvertise false the task only logs, so this flag decides whether
                // anything changes.
                if (stopAdvertise) {
                    DeviceNameUtils.startReadyForAdvertise(owner.app().getApplicationContext(), 4);
                }
            }
        }
    }
}
