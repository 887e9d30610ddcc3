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
 * Views of the connected screen: a title, icon and label, the status section with its timer, and
 * the detail section with three ConnectedIconView fields (a timer icon and two info icons).
 */
public final class ConnectedDeviceBinding {
  public final View divider;

  public final ImageView icon;

  public final TextView label;

  public final ConstraintLayout statusLayout;

  public final FormatChronometer timer;

  public final TextView title;

  public final ConstraintLayout detailLayout;

  public final ConnectedIconView timerIcon;

  public final ConnectedIconView firstIcon;

  public final ConnectedIconView secondIcon;

  /**
   * statusLayout is the eighth argument. There are twenty-three arguments in all, with the
   * ConnectedIconView trio at positions twelve to fourteen.
   */
  public ConnectedDeviceBinding(View divider, Guideline startVideoCall1,
      Guideline startVideoCall2, Guideline stopVideoCall1,
      Guideline stopVideoCall2, TextView title, ImageView icon,
      ConstraintLayout statusLayout, TextView addStreamPlayer, FormatChronometer timer,
      ConstraintLayout detailLayout, ConnectedIconView timerIcon,
      ConnectedIconView firstIcon, ConnectedIconView secondIcon,
      TextView label, ConstraintLayout arrowLayout, CardView summary,
      Guideline forwardArrow1, Guideline forwardArrow2,
      Guideline resetIcon1, Guideline resetIcon2, Guideline resetText1,
      Guideline resetText2) {
    this.divider = divider;
    this.title = title;
    this.icon = icon;
    this.statusLayout = statusLayout;
    this.timer = timer;
    this.detailLayout = detailLayout;
    this.timerIcon = timerIcon;
    this.firstIcon = firstIcon;
    this.secondIcon = secondIcon;
    this.label = label;
  }

}
