/*
 * Close button: it rejects the pending download only while the helper is still in its default
 * state, then finishes the activity either way.
 */
package app.filesend.ui;

import android.view.View;

import app.util.AppLog;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public final class DndCloseClickListener implements View.OnClickListener {
    public final Remote2TabletDNDModeActivity activity;
    @Override
    public final void onClick(View v) {
        AppLog.debug("Remote2TabletDNDModeActivity", "Click close");
        // downloadState 0 means nothing was accepted yet; DndAcceptClickListener sets 1, so after
        // accepting, close just leaves the screen without rejecting.
        boolean inDefaultState = activity.fileExService.downloadState == 0;
        AppLog.debug("FileExServiceHelper", "isInDefaultState() :" + inDefaultState);
        if (inDefaultState) {
            activity.fileExService.rejectDownload();
        }
        activity.finish();
    }

    public DndCloseClickListener(Remote2TabletDNDModeActivity activity) {
        this.activity = activity;
    }
}
