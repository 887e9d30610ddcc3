/*
 * Open-folder button of the completed download screen: it opens the download folder through
 * CommonUtils and then finishes the activity, so the screen is not left behind it.
 */
package app.filesend.ui;

import android.view.View;

import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public final class DndOpenFolderClickListener implements View.OnClickListener {
    public final Remote2TabletDNDModeActivity activity;
    @Override
    public final void onClick(View v) {
        AppLog.debug("Remote2TabletDNDModeActivity", "Open folder");
        CommonUtils.openDownloadFolder(activity);
        activity.finish();
    }

    public DndOpenFolderClickListener(Remote2TabletDNDModeActivity activity) {
        this.activity = activity;
    }
}
