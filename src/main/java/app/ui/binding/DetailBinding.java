package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.motorola.zenvetra.ui.widgets.MainIconView;
import com.motorola.zenvetra.ui.widgets.RecyclerViewForScrollView;

/**
 * References into one detail layout. The header, body, action, footer, icon, status and extra
 * sections are held as ConstraintLayout fields, beside their text views.
 */
public final class DetailBinding {

    public final ConstraintLayout actionLayout;

    public final TextView actionText;

    public final ConstraintLayout bodyLayout;

    public final TextView footerText;

    public final ConstraintLayout headerLayout;

    public final TextView heading;

    public final MainIconView icon1;

    public final MainIconView icon2;

    public final MainIconView icon3;

    public final TextView infoText;

    public final RecyclerViewForScrollView list;

    public final ConstraintLayout root;

    public final TextView summaryText;

    public final TextView titleText;

    public final View divider;

    public final ConstraintLayout footerLayout;

    public final CardView card;

    public final ConstraintLayout iconLayout;

    public final TextView iconText;

    public final ConstraintLayout statusLayout;

    public final TextView statusText;

    public final ConstraintLayout extraLayout;

    /**
     * There are thirty-five positional arguments, most of them TextView. The compiler cannot catch
     * two text views passed in swapped order, so callers must follow this signature exactly.
     */
    public DetailBinding(ConstraintLayout root, TextView titleText, TextView subtitleText, ConstraintLayout headerLayout, TextView headerTitle, TextView heading, ConstraintLayout bodyLayout, CardView bodyCard, View divider, MainIconView icon1, Guideline startGuideline, Guideline endGuideline, TextView bodyTitle, TextView infoText, ConstraintLayout actionLayout, TextView actionTitle, TextView actionText, ConstraintLayout footerLayout, TextView footerText, TextView summaryText, CardView card, TextView listTitle, TextView listSubtitle, RecyclerViewForScrollView list, ConstraintLayout iconLayout, MainIconView icon2, MainIconView icon3, TextView iconTitle, TextView iconText, ConstraintLayout statusLayout, TextView statusTitle, TextView statusSubtitle, TextView statusHint, TextView statusText, ConstraintLayout extraLayout) {
        this.root = root;
        this.actionLayout = actionLayout;
        this.actionText = actionText;
        this.bodyLayout = bodyLayout;
        this.footerText = footerText;
        this.headerLayout = headerLayout;
        this.heading = heading;
        // icon1 comes from the tenth argument, and icon2 and icon3 from the twenty-sixth and
        // twenty-seventh; they are not adjacent in the call.
        this.icon1 = icon1;
        this.icon2 = icon2;
        this.icon3 = icon3;
        this.infoText = infoText;
        this.list = list;
        this.summaryText = summaryText;
        this.titleText = titleText;
        this.divider = divider;
        this.footerLayout = footerLayout;
        // card takes the twenty-first argument. The eighth is also a CardView, so the two are easy
        // to confuse.
        this.card = card;
        this.iconLayout = iconLayout;
        this.iconText = iconText;
        this.statusLayout = statusLayout;
        this.statusText = statusText;
        this.extraLayout = extraLayout;
    }

}
