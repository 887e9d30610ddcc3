/*
 * Cancel button of the download screen: it asks the activity's FileExServiceHelper to stop the
 * download for the activity's current requestId. Unlike the deny and close buttons, it leaves the
 * activity open.
 */
package app.filesend.ui;

import android.view.View;

import app.util.AppLog;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public final class DndCancelClickListener implements View.OnClickListener {
    public final Remote2TabletDNDModeActivity activity;
    @Override
    public final void onClick(View v) {
        AppLog.debug("Remote2TabletDNDModeActivity", "Cancel click");
        activity.fileExService.stopDownloadFiles(activity.requestId);
    }

    public DndCancelClickListener(Remote2TabletDNDModeActivity activity) {
        this.activity = activity;
    }
}
