/*
 * Keeps the icon, label, badge layout and FormatChronometer of a timer view in final fields so
 * callers can update them directly.
 */
package app.ui.binding;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.motorola.zenvetra.ui.widgets.FormatChronometer;

public final class ChronometerBinding {

    public final ImageView icon;

    public final TextView label;

    public final FormatChronometer timer;

    public final ConstraintLayout badge;

    /**
     * badge receives the third argument; the first, also a ConstraintLayout, is the root.
     */
    public ChronometerBinding(ConstraintLayout root, ImageView icon, ConstraintLayout badge, FormatChronometer timer, TextView label) {
        // Fields are set straight from their parameters, with no lookup or null check, so a null
        // argument stays null in its field.
        this.icon = icon;
        this.badge = badge;
        this.timer = timer;
        this.label = label;
    }

}
