package app.ui.binding;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.motorola.zenvetra.ui.widgets.FormatChronometer;

public final class ChronometerBinding {

    public final ImageView icon;

    public final TextView label;

    public final FormatChronometer timer;

    public final ConstraintLayout root;

    /**
     * root receives the third argument; the first, also a ConstraintLayout, is not it.
     */
    public ChronometerBinding(ConstraintLayout outerLayout, ImageView icon, ConstraintLayout root, FormatChronometer timer, TextView label) {
        this.icon = icon;
        this.root = root;
        this.timer = timer;
        this.label = label;
    }

}
