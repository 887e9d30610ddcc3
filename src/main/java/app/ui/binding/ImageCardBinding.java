/*
 * Holds the root layout, two icons and two text views of an image card, passed in by position and
 * exposed as final fields.
 */
package app.ui.binding;

import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

public final class ImageCardBinding {

    public final ImageView connectedIcon;

    public final ImageView icon;

    public final ConstraintLayout root;

    public final TextView firstText;

    public final TextView secondText;

    /**
     * root is the sixth argument, not the leading CardView. connectedIcon and icon are the
     * third and fifth.
     */
    public ImageCardBinding(CardView card, Guideline startGuideline, ImageView connectedIcon, Guideline endGuideline, ImageView icon, ConstraintLayout root, ImageView image3, Space space, TextView firstText, TextView secondText) {
        this.connectedIcon = connectedIcon;
        this.icon = icon;
        this.root = root;
        // firstText and secondText are the ninth and tenth arguments, the last two; both are
        // TextViews, so a call that swaps them still compiles.
        this.firstText = firstText;
        this.secondText = secondText;
    }

}
