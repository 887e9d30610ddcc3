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
 * Views of the connected screen: a title, icon and disconnect button, the status section with its
 * timer, and the detail section with three ConnectedIconView fields (a timer icon and two info
 * icons).
 */
public final class ConnectedDeviceBinding {
  public final View root;

  public final ImageView icon;

  public final TextView disconnectButton;

  public final ConstraintLayout statusLayout;

  public final FormatChronometer timer;

  public final TextView title;

  public final ConstraintLayout detailLayout;

  public final ConnectedIconView timerIcon;

  public final ConnectedIconView qualityIcon;

  public final ConnectedIconView resolutionIcon;

  /**
   * statusLayout is the eighth argument. There are twenty-three arguments in all, with the
   * ConnectedIconView trio at positions twelve to fourteen.
   */
  public ConnectedDeviceBinding(View root, Guideline guideline1,
      Guideline guideline2, Guideline guideline3,
      Guideline guideline4, TextView title, ImageView icon,
      ConstraintLayout statusLayout, TextView statusLabel, FormatChronometer timer,
      ConstraintLayout detailLayout, ConnectedIconView timerIcon,
      ConnectedIconView qualityIcon, ConnectedIconView resolutionIcon,
      TextView disconnectButton, ConstraintLayout contentLayout, CardView card,
      Guideline guideline5, Guideline guideline6,
      Guideline guideline7, Guideline guideline8, Guideline guideline9,
      Guideline guideline10) {
    this.root = root;
    this.title = title;
    this.icon = icon;
    this.statusLayout = statusLayout;
    this.timer = timer;
    this.detailLayout = detailLayout;
    this.timerIcon = timerIcon;
    this.qualityIcon = qualityIcon;
    this.resolutionIcon = resolutionIcon;
    this.disconnectButton = disconnectButton;
  }

}
