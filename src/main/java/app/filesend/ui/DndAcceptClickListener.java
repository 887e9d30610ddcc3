/*
 * Accept button of the incoming-file prompt: it marks the download as accepted on the activity's
 * FileExServiceHelper and then calls showProgress with an empty name, 0 completed and 100 total.
 */
package app.filesend.ui;

import android.view.View;

import app.connect.service.FileExServiceHelper;
import app.util.AppLog;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public final class DndAcceptClickListener implements View.OnClickListener {
    public final Remote2TabletDNDModeActivity activity;
    @Override
    public final void onClick(View v) {
        AppLog.debug("Remote2TabletDNDModeActivity", "Accept click");
        FileExServiceHelper helper = activity.fileExService;
        AppLog.info("FileExServiceHelper", "startDownload");
        // State 1 moves the helper off its default state 0, so DndCloseClickListener no longer
        // rejects the download when the screen is closed.
        helper.downloadState = 1;
        activity.showProgress("", 0L, 100L);
    }

    public DndAcceptClickListener(Remote2TabletDNDModeActivity activity) {
        this.activity = activity;
    }
}
