package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.motorola.zenvetra.ui.widgets.ConnectedIconView;
import com.motorola.zenvetra.ui.widgets.FormatChronometer;

/**
 * Views of one connected-device row: a timer, a title and label, and three ConnectedIconView
 * fields for check mark, error and progress.
 */
public final class ConnectedDeviceBinding {
  public final View divider;

  public final ImageView icon;

  public final TextView label;

  public final ConstraintLayout root;

  public final FormatChronometer timer;

  public final TextView title;

  public final ConstraintLayout stepLayout;

  public final ConnectedIconView checkMark;

  public final ConnectedIconView errorIcon;

  public final ConnectedIconView progress;

  /**
   * root is the eighth argument, not the first. There are twenty-three arguments in all, with the
   * ConnectedIconView trio at positions twelve to fourteen.
   */
  public ConnectedDeviceBinding(View divider, Guideline startVideoCall1,
      Guideline startVideoCall2, Guideline stopVideoCall1,
      Guideline stopVideoCall2, TextView title, ImageView icon,
      ConstraintLayout root, TextView addStreamPlayer, FormatChronometer timer,
      ConstraintLayout stepLayout, ConnectedIconView checkMark,
      ConnectedIconView errorIcon, ConnectedIconView progress,
      TextView label, ConstraintLayout arrowLayout, CardView summary,
      Guideline forwardArrow1, Guideline forwardArrow2,
      Guideline resetIcon1, Guideline resetIcon2, Guideline resetText1,
      Guideline resetText2) {
    this.divider = divider;
    this.title = title;
    this.icon = icon;
    this.root = root;
    this.timer = timer;
    this.stepLayout = stepLayout;
    this.checkMark = checkMark;
    this.errorIcon = errorIcon;
    this.progress = progress;
    this.label = label;
  }

}
