/*
 * Switches the download screen to its failure view by hiding the prompt, progress and complete
 * layouts and showing only the failed one. It changes views, so Android requires it to run on the
 * main thread.
 */
package app.filesend.ui;

import android.view.View;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public class DndErrorStateRunnable implements Runnable {
    public final Remote2TabletDNDModeActivity activity;
    public DndErrorStateRunnable(Remote2TabletDNDModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
      activity.binding.promptLayout.setVisibility(View.GONE);
      activity.binding.progressLayout.setVisibility(View.GONE);
      activity.binding.completeLayout.setVisibility(View.GONE);
      activity.binding.failedLayout.setVisibility(View.VISIBLE);
    }
}
