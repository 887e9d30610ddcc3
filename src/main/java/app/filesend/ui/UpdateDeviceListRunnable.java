/*
 * Rebuilds the activity's deviceList from a new device report, keeping only paired devices when
 * the share is plain text. It then refreshes the device view and hands the list to the file
 * exchange helper.
 */
package app.filesend.ui;

import app.db.PairedDevice;
import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

import java.util.List;
import java.util.Objects;

public final class UpdateDeviceListRunnable implements Runnable {
    public final SendFilesTransferActivity activity;
    public final List<DeviceBean> devices;
    @Override
    public final void run() {
        // The list is cleared first, so a null devices list leaves it empty.
        activity.deviceList.clear();
        if (devices != null) {
            if ("text/plain".equals(activity.shareMimeType)) {
                List<PairedDevice> pairedDevices = CommonUtils.getPairedDevices(activity);

                for (DeviceBean deviceBean : devices) {

                  // A device is added once per paired entry that matches it, so two matching
                  // entries add it twice; devices or paired entries without an id are skipped.
                  for (PairedDevice pairedDevice : pairedDevices) {
                    if (Objects.nonNull(deviceBean.getDeviceId())
                            && Objects.nonNull(pairedDevice.deviceId)
                            && CommonUtils.isSameDevice(deviceBean.getDeviceId(), pairedDevice.deviceId)) {
                      activity.deviceList.add(deviceBean);
                    }
                  }
                }
            } else {
              activity.deviceList.addAll(devices);
            }
        }
        AppLog.debug("SendFilesTransferActivity", "mFileExDeviceList.size() :" + activity.deviceList.size());
        activity.updateDeviceView();
        // The helper gets the same list object, so the clear at the start of a later run also
        // empties the helper's connectedDevices.
        activity.fileExServiceHelper.connectedDevices = activity.deviceList;
    }

    public UpdateDeviceListRunnable(SendFilesTransferActivity activity, List<DeviceBean> devices) {
        this.activity = activity;
        this.devices = devices;
    }
}
