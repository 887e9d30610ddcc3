/*
 * Runs on the notification's Save broadcast. It asks the RemoteClipboardManager for the device
 * whose clip is current and finds that device's session. It then posts a MSG_PULL message carrying
 * the download folder to the session's handler, so the pull runs on that handler's thread and not
 * inside onReceive.
 */
package remote.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.connect.service.RemoteClipboardManager;
import app.util.AppLog;
import app.util.CommonUtils;

/**
 * The Save action of the remote clipboard files notification: the session of the device whose
 * clip is current pulls the files into the download folder.
 */
public class ClipboardFileSaveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteClipboardManager manager = RemoteClipboardManager.getInstance(context);
        String deviceId = manager.activeDeviceId;
        // A missing active device and a device with no session both end in the same warning, and
        // nothing is pulled.
        RemoteClipboardSession session = deviceId == null ? null : manager.clientsByDevice.get(deviceId);
        if (session == null) {
            AppLog.w(RemoteClipboardSession.TAG, "no remote clipboard to save files from: " + deviceId);
            return;
        }
        session.handler.sendMessage(session.handler.obtainMessage(RemoteClipboardSession.MSG_PULL,
                CommonUtils.getDownloadDir(context)));
    }
}
