/*
 * Applies one progress report to the download screen. It decides whether cancel shows, switches to
 * the progress layout and sets the bar to the completed percentage. Before the start, it may adopt
 * fileName as the requestId that DndCancelClickListener later stops.
 */
package app.filesend.ui;

import android.text.TextUtils;
import android.view.View;

import com.motorola.zenvetra.files.Remote2TabletDNDModeActivity;

public class DndProgressRunnable implements Runnable {
  public final Remote2TabletDNDModeActivity activity;

  public final long completedSize;
  public final long totalSize;
  public final String fileName;

  public DndProgressRunnable(
          Remote2TabletDNDModeActivity activity, String fileName, long completedSize, long totalSize) {
    this.activity = activity;
    this.fileName = fileName;
    this.completedSize = completedSize;
    this.totalSize = totalSize;
  }

  @Override
  public void run() {
    if (activity.downloadStarted) {
    activity.binding.cancelButton.setVisibility(View.VISIBLE);
  } else {
    // Cancel stays hidden while requestId is still empty after this fill-in.
    if (TextUtils.isEmpty(activity.requestId)
            && !TextUtils.isEmpty(fileName)) {
      activity.requestId = fileName;
    }
    activity.binding.cancelButton.setVisibility(
            TextUtils.isEmpty(activity.requestId) ? View.GONE : View.VISIBLE);
  }

  activity.binding.promptLayout.setVisibility(View.GONE);
  activity.binding.progressLayout.setVisibility(View.VISIBLE);
  activity.binding.completeLayout.setVisibility(View.GONE);
  activity.binding.failedLayout.setVisibility(View.GONE);
  // The division is done in doubles, so 512 of 2048 gives 25.0, cast to 25. A totalSize of 0
  // throws nothing: 0 over 0 casts to 0, and anything more casts to Integer.MAX_VALUE.
  int progress = (int) ((completedSize * 100.0) / totalSize);
  activity.binding.progressBar.setProgress(progress);
  }
}
