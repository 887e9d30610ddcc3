/*
 * Runnable that switches the drag-and-drop transfer activity to its finished view; since it
 * changes views, it has to run on the main thread. It settles requestId, asks fileExService for
 * the received file's name to decide whether the open button shows, then hides the prompt,
 * progress and failed panels and shows the completion one.
 */
package app.filesend.ui;

import android.text.TextUtils;
import android.view.View;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public class DndCompleteStateRunnable implements Runnable {
        public final Remote2TabletDNDModeActivity activity;

        public final String fileName;

        public DndCompleteStateRunnable(Remote2TabletDNDModeActivity activity, String fileName) {
            this.activity = activity;
            this.fileName = fileName;
        }

    @Override
    public void run() {
        // The file name stands in for a missing requestId, as in the progress runnable.
        if (TextUtils.isEmpty(activity.requestId) && !TextUtils.isEmpty(fileName)) {
            activity.requestId = fileName;
        }
        // The open button is hidden only when a requestId exists and the service has no name for
        // it. Otherwise the name is fetched and the button shown.
        if (!TextUtils.isEmpty(activity.requestId)
                && TextUtils.isEmpty(activity.fileExService.getFileName(activity.requestId))) {
            // fileName is cleared so it agrees with the hidden open button.
            activity.fileName = null;
            activity.binding.openFileButton.setVisibility(View.GONE);
        } else {
            // requestId may still be empty here when both it and fileName were empty; getFileName
            // is then called with that empty id, and whatever it returns is stored and the button
            // shown.
            activity.fileName = activity.fileExService.getFileName(activity.requestId);
            activity.binding.openFileButton.setVisibility(View.VISIBLE);
        }
        // Shows the completion panel; exactly one of the four panels stays visible.
        activity.binding.promptLayout.setVisibility(View.GONE);
        activity.binding.progressLayout.setVisibility(View.GONE);
        activity.binding.completeLayout.setVisibility(View.VISIBLE);
        activity.binding.failedLayout.setVisibility(View.GONE);

    }
}
