package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.motorola.zenvetra.ui.widgets.MainIconView;
import com.motorola.zenvetra.ui.widgets.RecyclerViewForScrollView;

/**
 * References into the main screen's layout. The setup rows (header, body, info, status, action,
 * footer) and the setup list are held as ConstraintLayout fields, beside their text views.
 */
public final class DetailBinding {

    public final ConstraintLayout actionLayout;

    public final TextView actionText;

    public final ConstraintLayout bodyLayout;

    public final TextView footerText;

    public final ConstraintLayout headerLayout;

    public final TextView heading;

    public final MainIconView mainIcon;

    public final MainIconView hotspotItem;

    public final MainIconView rdpEntry;

    public final TextView infoText;

    public final RecyclerViewForScrollView list;

    public final ConstraintLayout root;

    public final TextView summaryText;

    public final TextView titleText;

    public final View divider;

    public final ConstraintLayout footerLayout;

    public final CardView summaryCard;

    public final ConstraintLayout listLayout;

    public final TextView emptyView;

    public final ConstraintLayout statusLayout;

    public final TextView subtitleText;

    public final ConstraintLayout infoLayout;

    /**
     * There are thirty-five positional arguments, most of them TextView. The compiler cannot catch
     * two text views passed in swapped order, so callers must follow this signature exactly.
     */
    public DetailBinding(ConstraintLayout root, TextView titleText, TextView subtitleText, ConstraintLayout headerLayout, TextView summaryText, TextView statusText, ConstraintLayout bodyLayout, CardView summaryCard, View divider, MainIconView mainIcon, Guideline guidelineStart, Guideline guidelineEnd, TextView heading, TextView infoText, ConstraintLayout infoLayout, TextView actionTitle, TextView actionText, ConstraintLayout statusLayout, TextView listHeading, TextView listSubtitle, CardView actionCard, TextView footerLabel, TextView emptyView, RecyclerViewForScrollView list, ConstraintLayout listLayout, MainIconView hotspotItem, MainIconView rdpEntry, TextView secondLabel, TextView thirdLabel, ConstraintLayout actionLayout, TextView footerText, TextView footerDetail, TextView extraLabel1, TextView extraLabel2, ConstraintLayout footerLayout) {
        this.root = root;
        this.actionLayout = actionLayout;
        this.actionText = actionText;
        this.bodyLayout = bodyLayout;
        this.footerText = footerText;
        this.headerLayout = headerLayout;
        this.heading = heading;
        // mainIcon comes from the tenth argument, and hotspotItem and rdpEntry from the
        // twenty-sixth and twenty-seventh; they are not adjacent in the call.
        this.mainIcon = mainIcon;
        this.hotspotItem = hotspotItem;
        this.rdpEntry = rdpEntry;
        this.infoText = infoText;
        this.list = list;
        this.summaryText = summaryText;
        this.titleText = titleText;
        this.divider = divider;
        this.footerLayout = footerLayout;
        // summaryCard takes the eighth argument. The twenty-first is also a CardView, so the two
        // are easy to confuse.
        this.summaryCard = summaryCard;
        this.listLayout = listLayout;
        this.emptyView = emptyView;
        this.statusLayout = statusLayout;
        this.subtitleText = subtitleText;
        this.infoLayout = infoLayout;
    }

}
