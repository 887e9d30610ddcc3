/*
 * Open-file button of the completed download screen: it opens the received file and then finishes
 * the activity.
 */
package app.filesend.ui;

import android.view.View;

import app.util.AppLog;
import app.util.CommonUtils;
import app.util.FileUtils;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public final class DndOpenFileClickListener implements View.OnClickListener {
    public final Remote2TabletDNDModeActivity activity;
    @Override
    public final void onClick(View v) {
        AppLog.debug("Remote2TabletDNDModeActivity", "Open file");
        // The path is the download directory, a slash and fileName, so a fileName of a.pdf gives
        // the download directory followed by /a.pdf.
        String path = CommonUtils.getDownloadDir(activity) + "/" + activity.fileName;
        FileUtils.openFile(activity, path);
        activity.finish();
    }

    public DndOpenFileClickListener(Remote2TabletDNDModeActivity activity) {
        this.activity = activity;
    }
}
