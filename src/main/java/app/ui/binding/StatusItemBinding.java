/*
 * Holds the views of a status list item under a LinearLayout root: title, label and status texts,
 * five MarqueTextView fields, a progress bar, and the actions, details, footer and row layouts
 * with a FrameLayout container. The constructor stores all fifteen arguments, each in the field of
 * the same name.
 */
package app.ui.binding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.zenvetra.ui.widgets.MarqueTextView;

public final class StatusItemBinding {

    public final LinearLayout root;

    public final LinearLayout actions;

    public final FrameLayout container;

    public final LinearLayout details;

    public final LinearLayout footer;

    public final TextView labelText;

    public final MarqueTextView nameText;

    public final MarqueTextView phoneText;

    public final LinearLayout row;

    public final TextView statusText;

    public final MarqueTextView subtitleText;

    public final TextView titleText;

    public final MarqueTextView valueText;

    /**
     * progress is the twelfth argument and the only ProgressBar in the signature.
     */
    public final ProgressBar progress;

    public final MarqueTextView extraText;

    /**
     * The five MarqueTextView parameters are ninth, tenth, eleventh, fourteenth and fifteenth,
     * with progress and row between them, so callers must follow this order; swaps between
     * same-type views still compile.
     */
    public StatusItemBinding(LinearLayout root, TextView labelText, LinearLayout actions, TextView titleText, FrameLayout container, LinearLayout details, TextView statusText, LinearLayout footer, MarqueTextView nameText, MarqueTextView phoneText, MarqueTextView subtitleText, ProgressBar progress, LinearLayout row, MarqueTextView valueText, MarqueTextView extraText) {
        this.root = root;
        this.actions = actions;
        this.container = container;
        this.details = details;
        this.footer = footer;
        this.labelText = labelText;
        this.nameText = nameText;
        this.phoneText = phoneText;
        this.row = row;
        this.statusText = statusText;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.valueText = valueText;
        this.progress = progress;
        this.extraText = extraText;
    }

}
