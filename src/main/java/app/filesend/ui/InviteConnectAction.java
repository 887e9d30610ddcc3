/*
 * Starts sending a prepared batch to one device. MoveFilesToCacheTask calls sendInvite once the
 * files are copied. sendInvite hands the copied paths to the helper as requestIds, encodes them as
 * a JSON array, starts the foreground transfer service and submits the send through Api with a
 * SendFilesCallbackImpl for the target device.
 */
package app.filesend.ui;

import android.content.Intent;

import api.Api;

import app.ble.broadcast.DeviceNameUtils;
import app.connect.service.FileExServiceHelper;
import app.connect.service.SendFilesCallbackImpl;
import app.util.AppLog;

import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.files.FileTransferForegroundService;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

import org.json.JSONObject;

public final class InviteConnectAction implements FilesSendPrepareModel.TransferCallback {
    public final SendFilesTransferActivity activity;
    public final FilesSendPrepareModel model;
    public final DeviceBean targetDevice;

    public final void sendInvite() {
        DeviceBean client = targetDevice;

        FileExServiceHelper helper = activity.fileExServiceHelper;
        // The helper keeps the same list object as the model, not a copy.
        helper.requestIds = model.sharedFiles;
        AppLog.debug("FileExServiceHelper", "inviteConnect client : " + client.toString());
        StringBuffer shareFiles = new StringBuffer();
        // Builds the JSON array by hand. Paths a.txt and b.txt give ["a.txt","b.txt"]. One path
        // gives ["a.txt"], because index 0 is also the last. An empty list leaves the string
        // empty.
        for (int i = 0; i < helper.requestIds.size(); i++) {
            if (i == 0) {
                shareFiles.append("[");
            }
            shareFiles.append(JSONObject.quote(helper.requestIds.get(i)));
            if (i == (helper.requestIds.size() - 1)) {
                shareFiles.append("]");
            } else {
                shareFiles.append(",");
            }
        }
        AppLog.debug("FileExServiceHelper", "inviteConnect shareFiles : " + shareFiles.toString());

        // The foreground service is started before the asynchronous send is submitted.
        Intent startServiceIntent =
                new Intent(helper.context, FileTransferForegroundService.class);
        helper.context.startForegroundService(startServiceIntent);

        Api.fileTransfer_SendFilesJsonAsync(
                shareFiles.toString(),
                helper.context.getCacheDir().toString(),
                DeviceNameUtils.getOrCreateDeviceId64(helper.context),
                null,
                new SendFilesCallbackImpl(helper, client),
              1,
                "");
    }

    public InviteConnectAction(SendFilesTransferActivity activity, FilesSendPrepareModel model, DeviceBean targetDevice) {
        this.activity = activity;
        this.model = model;
        this.targetDevice = targetDevice;
    }
}
