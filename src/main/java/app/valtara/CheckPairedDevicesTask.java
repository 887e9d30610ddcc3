package app.valtara;

import android.app.Application;

import app.db.PairedDevice;
import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.zenvetra.application.GlobalApp;

import java.util.List;

/**
 * Advertising is needed if any device is paired or file transfer is enabled. A null list counts as
 * empty, so only the file transfer setting decides.
 */
public final class CheckPairedDevicesTask implements Runnable {
    public final GlobalApp application;

    public CheckPairedDevicesTask(GlobalApp application) {
        this.application = application;
    }

    @Override
    public final void run() {
        Application globalApp = this.application;
        List<PairedDevice> pairedDevices = CommonUtils.getPairedDevices(globalApp.getApplicationContext());
        if (pairedDevices != null && pairedDevices.size() > 0) {
            CommonUtils.startBleAdvertiseIfVisible(globalApp);
        } else if (CommonUtils.isFileTransferEnabled(globalApp.getApplicationContext())) {
            CommonUtils.startBleAdvertiseIfVisible(globalApp);
        } else {
            // Reached only with no paired devices and file transfer off; nothing is started.
            AppLog.warn("GlobalApp", "onCreate there is not paired devices, don`t need start ble service");
        }
    }
}
