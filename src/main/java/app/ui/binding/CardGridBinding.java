package app.ui.binding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * Holds four cards with their images and texts, rooted at a FrameLayout.
 */
public final class CardGridBinding {

    public final CardView card1;

    public final CardView card2;

    public final CardView card3;

    public final CardView card4;

    public final ImageView image1;

    public final ImageView image2;

    public final ImageView image3;

    public final LinearLayout inner;

    public final TextView text1;

    public final TextView text2;

    public final TextView text3;

    public final FrameLayout root;

    /**
     * Only parameter position matters, not assignment order. image2 and image3 precede text2 and
     * text3, so pairing by neighbour would cross them.
     */
    public CardGridBinding(FrameLayout root, CardView card1, CardView card2, ImageView image1, TextView text1, LinearLayout inner, CardView card3, ImageView image2, ImageView image3, TextView text2, TextView text3, CardView card4) {
        this.card2 = card2;
        this.card3 = card3;
        this.image1 = image1;
        this.text2 = text2;
        this.root = root;
        this.text1 = text1;
        this.card4 = card4;
        this.image3 = image3;
        this.text3 = text3;
        this.image2 = image2;
        this.inner = inner;
        this.card1 = card1;
    }

}
