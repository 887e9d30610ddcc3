package app.device.connect.ui;

import android.view.View;

import app.connectivity.MotoConnectivityManager;
import app.connectivity.DeviceUnpairTask;
import app.db.PairedDevice;
import app.viewmodel.CacheViewModel;
import app.viewmodel.EntryDeleteTask;
import app.util.AppLog;

import com.motorola.zenvetra.application.GlobalApp;

public final class DeleteKeyClickListener implements View.OnClickListener {

    public final ConfirmDialogFragment dialog;

    public DeleteKeyClickListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // A listener, when set, must be a DeleteDeviceConfirmListener or the cast throws. With no listener
        // the click only dismisses the dialog.
        if (dialog.listener!=null) {
            DeleteDeviceConfirmListener listener = (DeleteDeviceConfirmListener) dialog.listener;
            PairedDevice pairedDevice = listener.pairedDevice;
            // remove the device from the local cache
            CacheViewModel cacheViewModel = listener.mainFragment.viewModel;
            // The local delete and the remote unpair run on separate executors. Neither waits for
            // the other, and the dialog closes without waiting for either.
            cacheViewModel.executor.execute(new EntryDeleteTask(cacheViewModel, pairedDevice));
            // ask the remote device to delete its key
            MotoConnectivityManager manager = MotoConnectivityManager.createInstance(GlobalApp.appContext);
            String nonceDeviceId = pairedDevice.nonceDeviceId;
            String deviceId = pairedDevice.deviceId;
            AppLog.debug("DeviceConnectivityManager", "sendDeleteKeyRequest, deviceId=" + nonceDeviceId);
            manager.executor.execute(new DeviceUnpairTask(manager, nonceDeviceId, deviceId));
        }
        dialog.dismiss();
    }
}
