/*
 * Starts BLE advertising through startBleAdvertiseIfVisible when at least one paired device is
 * stored or file transfer is enabled, and otherwise only logs a warning. The file-transfer setting
 * is read only when the paired list is null or empty.
 */
package app.valtara;

import app.db.PairedDevice;
import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.zenvetra.application.GlobalApp;

import java.util.List;

public final class CheckPairedDevicesTask implements Runnable {
    public final GlobalApp application;

    public CheckPairedDevicesTask(GlobalApp application) {
        this.application = application;
    }

    @Override
    public final void run() {
        List<PairedDevice> pairedDevices = CommonUtils.getPairedDevices(application.getApplicationContext());
        // A null list is treated the same as an empty one.
        if (pairedDevices != null && pairedDevices.size() > 0) {
            CommonUtils.startBleAdvertiseIfVisible(application);
        } else if (CommonUtils.isFileTransferEnabled(application.getApplicationContext())) {
            CommonUtils.startBleAdvertiseIfVisible(application);
        } else {
            AppLog.warn("GlobalApp", "onCreate there is not paired devices, don`t need start ble service");
        }
    }
}
