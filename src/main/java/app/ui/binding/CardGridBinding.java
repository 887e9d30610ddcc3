/*
 * Binds the views of a card grid layout: four cards, three images, three texts and a row under a
 * FrameLayout root. bind looks up each child by resource id through requireView, which fails fast
 * and names the missing id. It then passes the results by position to the constructor, which keeps
 * them in twelve final fields.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.motorola.zenvetra.R;

public final class CardGridBinding {

    public final CardView firstCard;

    public final CardView secondCard;

    public final CardView thirdCard;

    public final CardView fourthCard;

    public final ImageView firstImage;

    public final ImageView secondImage;

    public final ImageView thirdImage;

    public final LinearLayout row;

    public final TextView firstText;

    public final TextView secondText;

    public final TextView thirdText;

    public final FrameLayout root;

    /**
     * Only parameter position matters, not assignment order. secondImage and thirdImage precede
     * secondText and thirdText, so pairing by neighbour would cross them.
     */
    public CardGridBinding(FrameLayout root, CardView firstCard, CardView secondCard, ImageView firstImage, TextView firstText, LinearLayout row, CardView thirdCard, ImageView secondImage, ImageView thirdImage, TextView secondText, TextView thirdText, CardView fourthCard) {
        this.secondCard = secondCard;
        this.thirdCard = thirdCard;
        this.firstImage = firstImage;
        this.secondText = secondText;
        this.root = root;
        this.firstText = firstText;
        this.fourthCard = fourthCard;
        this.thirdImage = thirdImage;
        this.thirdText = thirdText;
        this.secondImage = secondImage;
        this.row = row;
        this.firstCard = firstCard;
    }

    /**
     * Returns the FrameLayout given as the first constructor argument, which bind takes from the
     * view it was handed.
     */
    public FrameLayout getRoot() {
        return root;
    }

    // Binds the views of an inflated card_grid layout; a missing view fails with its resource name.
    public static CardGridBinding bind(View view) {
        // The passed view is cast to FrameLayout unchecked, so any other view type throws
        // ClassCastException before the first lookup; each requireView result is then cast to its
        // parameter's type at this call, so a view with the right id but the wrong class also
        // fails with ClassCastException rather than the missing-view message.
        return new CardGridBinding((FrameLayout) view, requireView(view, R.id.first_card),
                requireView(view, R.id.second_card), requireView(view, R.id.first_image),
                requireView(view, R.id.first_text), requireView(view, R.id.row),
                requireView(view, R.id.third_card), requireView(view, R.id.second_image),
                requireView(view, R.id.third_image), requireView(view, R.id.second_text),
                requireView(view, R.id.third_text), requireView(view, R.id.fourth_card));
    }

    /**
     * findViewById searches root and all its descendants. On a miss, the int id is turned into its
     * full resource name for the message, so a missing third_text is reported by that name instead
     * of a bare number; T is inferred from the caller's expected type, so no cast appears here.
     */
    private static <T extends View> T requireView(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
        }
        return view;
    }

}
