/*
 * Renames a stored paired device and pushes the new name to BLE. The record is looked up by the
 * device's real id. If it exists and its name differs, the database row is updated first, and then
 * an UpdateBleNameTask is queued on DiscoveryManager's executor with the updated record.
 */
package app.connectivity;

import static app.util.AppLog.debug;

import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.db.AppDatabase;

import app.common.text.util.StringUtils;
import app.db.PairedDevice;
import app.db.PairedDeviceDao;
import app.device.DiscoveryManager;
import app.device.UpdateBleNameTask;

public final class RenamePairedDeviceTask implements Runnable {
    public final MotoConnectivityManager manager;
    public final DeviceBean device;
    public final String newName;

    @Override
    public final void run() {
        PairedDeviceDao dao = AppDatabase.getInstance(manager.context).getDao();
        PairedDevice pairedDevice = dao.findByDeviceId(device.getRealDeviceId());
        if (pairedDevice != null) {
            String oldName = pairedDevice.deviceName;
            // newName must not be null; an unchanged name skips both the database write and the
            // BLE update.
            if (!newName.equals(oldName)) {
                StringUtils.logAppend("updatePairedDeviceName, newName = ", newName, "MotoConnectivityManager");
                // update the name
                pairedDevice.deviceName = newName;
                dao.update(pairedDevice);
                DiscoveryManager discoveryManager = DiscoveryManager.getInstance(manager.context);
                debug("R4ADiscoveryManager", "updateBleDeviceName");
                discoveryManager.executor.submit(new UpdateBleNameTask(discoveryManager, pairedDevice));
            }
        }
    }

    public RenamePairedDeviceTask(MotoConnectivityManager manager, DeviceBean device, String newName) {
        this.manager = manager;
        this.device = device;
        this.newName = newName;
    }
}
