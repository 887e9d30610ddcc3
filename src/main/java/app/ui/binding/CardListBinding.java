package app.ui.binding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.zenvetra.ui.widgets.MarqueTextView;

/**
 * Holds the views of one card-list layout, rooted at a CoordinatorLayout; the references are fixed
 * once built.
 */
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

    public final ImageView message;

    public final ImageView thumbnail;

    public final CoordinatorLayout root;

    public final RelativeLayout content;

    public final TextView titleText;

    /**
     * Five arguments are ImageView and three are LinearLayout. Callers must match this signature
     * exactly, since a swap among same-typed views still compiles.
     */
    public CardListBinding(CoordinatorLayout root, FrameLayout container, LinearLayout headerContainer, LinearLayout header, RecyclerView list, LinearLayout footer, ImageView icon, RelativeLayout content, TextView titleText, ImageView thumbnail, MarqueTextView caption, ImageView arrow, ImageView badge, CardView card, ImageView message) {
        this.arrow = arrow;
        this.badge = badge;
        this.card = card;
        this.caption = caption;
        this.container = container;
        this.footer = footer;
        this.header = header;
        this.icon = icon;
        this.list = list;
        this.message = message;
        this.thumbnail = thumbnail;
        this.root = root;
        this.content = content;
        this.titleText = titleText;
    }

}
