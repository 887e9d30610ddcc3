/*
 * Keeps the divider, toggle Switch, label and outer card of a switch card in final fields, taken
 * by position from twenty-two constructor arguments.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

public final class SwitchCardBinding {
  public final CardView card;

  public final View divider;

  public final TextView label;

  public final Switch toggle;

  public SwitchCardBinding(View divider, Guideline guideline1, Guideline guideline2,
      Guideline guideline3, Guideline guideline4, Guideline guideline5,
      Guideline guideline6, Guideline guideline7, Guideline guideline8,
      Guideline guideline9, Guideline guideline10, ImageView icon,
      ConstraintLayout contentLayout, TextView titleText,
      Switch toggle, TextView summaryText, CardView innerCard,
      TextView text1, TextView text2, TextView text3,
      TextView label, CardView card) {
    // toggle is the fifteenth argument. card is the last, the twenty-second, and innerCard, the
    // seventeenth, is also a CardView, so the two must not be swapped.
    this.divider = divider;
    this.toggle = toggle;
    this.label = label;
    this.card = card;
  }

}
