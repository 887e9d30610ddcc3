/*
 * Holds references to an edit screen's views: a permission card with title and action, an input
 * section, device and QR tab labels, a state text, an icon and a footer. The constructor receives
 * twenty-nine views by position and exposes thirteen of them as final fields for callers to read
 * and update.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

public final class EditBinding {
  public final CardView card;

  public final ConstraintLayout permissionCard;

  public final View divider;

  public final TextView footerText;

  public final ConstraintLayout root;

  public final TextView permissionTitle;

  public final TextView permissionAction;

  public final TextView labelText;

  public final ConstraintLayout inputLayout;

  public final TextView deviceTab;

  public final TextView stateText;

  public final TextView qrTab;

  public final ImageView icon;

  /**
   * labelText is the fourteenth argument and deviceTab the twentieth. Many neighbouring TextViews
   * share that type, so argument order must follow this signature.
   */
  public EditBinding(ConstraintLayout root, View divider,
      TextView permissionTitle, TextView permissionAction, Guideline guideline1,
      Guideline guideline2, Guideline guideline3, Guideline guideline4,
      Guideline guideline5, Guideline guideline6, Guideline guideline7,
      Guideline guideline8, Guideline guideline9, TextView labelText,
      EditText nameInput, TextView nameLabel, TextView nameHint,
      ConstraintLayout inputLayout, EditText valueInput, TextView deviceTab,
      TextView stateText, ConstraintLayout inputRow, ConstraintLayout permissionCard,
      TextView qrTab, ConstraintLayout buttonRow, ImageView icon,
      CardView card, TextView footerLabel, TextView footerText) {
    // Each field takes the parameter of the same name. permissionCard is the twenty-third argument
    // and card the twenty-seventh, even though both are assigned near the top.
    this.root = root;
    this.divider = divider;
    this.permissionTitle = permissionTitle;
    this.permissionCard = permissionCard;
    // footerText is the last argument, right after footerLabel; both are TextViews, so swapping
    // them still compiles.
    this.footerText = footerText;
    this.card = card;
    this.permissionAction = permissionAction;
    this.labelText = labelText;
    this.inputLayout = inputLayout;
    this.deviceTab = deviceTab;
    this.stateText = stateText;
    // qrTab is the twenty-fourth argument, right after permissionCard, and icon is the
    // twenty-sixth, the only ImageView in the signature.
    this.qrTab = qrTab;
    this.icon = icon;
  }

}
