/*
 * Deny button: it rejects the download and finishes the activity. Unlike the close button, it does
 * not check downloadState, so it rejects even after the accept button has set it to 1.
 */
package app.filesend.ui;

import android.view.View;

import app.util.AppLog;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public final class DndDenyClickListener implements View.OnClickListener {
    public final Remote2TabletDNDModeActivity activity;
    @Override
    public final void onClick(View v) {
        AppLog.debug("Remote2TabletDNDModeActivity", "Deny click");
        activity.fileExService.rejectDownload();
        activity.finish();
    }

    public DndDenyClickListener(Remote2TabletDNDModeActivity activity) {
        this.activity = activity;
    }
}
