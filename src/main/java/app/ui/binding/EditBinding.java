package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * View references for one edit layout: titles, an input section, a button section and a footer.
 */
public final class EditBinding {
  public final CardView card;

  public final ConstraintLayout buttonLayout;

  public final View divider;

  public final TextView footerText;

  public final ConstraintLayout root;

  public final TextView titleText;

  public final TextView subtitleText;

  public final TextView labelText;

  public final ConstraintLayout inputLayout;

  public final TextView hintText;

  public final TextView valueText;

  public final TextView buttonText;

  public final ImageView icon;

  /**
   * labelText is the fourteenth argument and hintText the twentieth. Many neighbouring TextViews
   * share that type, so argument order must follow this signature.
   */
  public EditBinding(ConstraintLayout root, View divider,
      TextView titleText, TextView subtitleText, Guideline guideline1,
      Guideline guideline2, Guideline guideline3, Guideline guideline4,
      Guideline guideline5, Guideline guideline6, Guideline guideline7,
      Guideline guideline8, Guideline guideline9, TextView labelText,
      EditText nameInput, TextView nameLabel, TextView nameHint,
      ConstraintLayout inputLayout, EditText valueInput, TextView hintText,
      TextView valueText, ConstraintLayout inputRow, ConstraintLayout buttonLayout,
      TextView buttonText, ConstraintLayout buttonRow, ImageView icon,
      CardView card, TextView footerLabel, TextView footerText) {
    this.root = root;
    this.divider = divider;
    this.titleText = titleText;
    this.buttonLayout = buttonLayout;
    this.footerText = footerText;
    this.card = card;
    this.subtitleText = subtitleText;
    this.labelText = labelText;
    this.inputLayout = inputLayout;
    this.hintText = hintText;
    this.valueText = valueText;
    this.buttonText = buttonText;
    this.icon = icon;
  }

}
