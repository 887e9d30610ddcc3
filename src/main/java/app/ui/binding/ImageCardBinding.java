package app.ui.binding;

import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

public final class ImageCardBinding {

    public final ImageView image1;

    public final ImageView image2;

    public final ConstraintLayout root;

    public final TextView text1;

    public final TextView text2;

    /**
     * root is the sixth argument, not the leading CardView. image1 and image2 are the third and
     * fifth.
     */
    public ImageCardBinding(CardView card, Guideline startGuideline, ImageView image1, Guideline endGuideline, ImageView image2, ConstraintLayout root, ImageView image3, Space space, TextView text1, TextView text2) {
        this.image1 = image1;
        this.image2 = image2;
        this.root = root;
        this.text1 = text1;
        this.text2 = text2;
    }

}
