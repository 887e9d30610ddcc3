/*
 * Inflates and binds a card list screen: a CoordinatorLayout root holding a container, header,
 * RecyclerView list, footer, card and several image and text views. inflate builds the hierarchy,
 * looks up each child by id through requireView, and passes the results by position to the
 * constructor, which stores them in final fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.ui.widgets.MarqueTextView;

public final class CardListBinding {

    public final ImageView arrow;

    public final ImageView badge;

    public final CardView card;

    public final MarqueTextView caption;

    public final FrameLayout container;

    public final LinearLayout footer;

    public final LinearLayout header;

    public final ImageView icon;

    public final RecyclerView list;

    public final ImageView closeIcon;

    public final ImageView thumbnail;

    public final CoordinatorLayout root;

    public final RelativeLayout content;

    public final TextView message;

    /**
     * Assignment order is free, but argument order is fixed: the five ImageView parameters (icon,
     * thumbnail, arrow, badge, closeIcon) are spread through the signature, so a call that swaps
     * two of them still compiles.
     */
    public CardListBinding(CoordinatorLayout root, FrameLayout container, LinearLayout headerContainer, LinearLayout header, RecyclerView list, LinearLayout footer, ImageView icon, RelativeLayout content, TextView message, ImageView thumbnail, MarqueTextView caption, ImageView arrow, ImageView badge, CardView card, ImageView closeIcon) {
        this.arrow = arrow;
        this.badge = badge;
        this.card = card;
        this.caption = caption;
        this.container = container;
        this.footer = footer;
        this.header = header;
        this.icon = icon;
        this.list = list;
        this.closeIcon = closeIcon;
        this.thumbnail = thumbnail;
        this.root = root;
        this.content = content;
        this.message = message;
    }

    /**
     * Returns the inflated CoordinatorLayout that inflate passes as the first argument.
     */
    public CoordinatorLayout getRoot() {
        return root;
    }

    // Inflates the card_list layout and binds its views; a missing view fails with its resource
    // name.
    public static CardListBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the result is a detached tree, so the caller
        // must attach getRoot() itself.
        View view = inflater.inflate(R.layout.card_list, null, false);
        // The inflated view is cast to CoordinatorLayout unchecked, and each lookup is cast to its
        // parameter's type at this call, so a wrong-class view fails with ClassCastException, not
        // with the missing-view message.
        return new CardListBinding((CoordinatorLayout) view, requireView(view, R.id.container),
                requireView(view, R.id.header_container), requireView(view, R.id.header),
                requireView(view, R.id.list), requireView(view, R.id.footer), requireView(view, R.id.icon),
                requireView(view, R.id.content), requireView(view, R.id.title_text),
                requireView(view, R.id.thumbnail), requireView(view, R.id.caption), requireView(view, R.id.arrow),
                requireView(view, R.id.badge), requireView(view, R.id.card), requireView(view, R.id.message));
    }

    /**
     * Same lookup as in CardGridBinding: findViewById searches the whole subtree, and a miss
     * throws NullPointerException naming the resource rather than the bare integer.
     */
    private static <T extends View> T requireView(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
        }
        return view;
    }

}
