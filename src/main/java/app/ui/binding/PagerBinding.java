package app.ui.binding;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewpager2.widget.ViewPager2;

import com.motorola.zenvetra.ui.widgets.ViewPageIndicator;

/**
 * Views for one paged layout: a ViewPager2, its page indicator, and yes, next and close buttons.
 */
public final class PagerBinding {

    public final Button close;

    public final ConstraintLayout footer;

    public final Button next;

    public final ViewPager2 pager;

    /**
     * previous is a ConstraintLayout while next is a Button; code treating both alike must use
     * them as plain View.
     */
    public final ConstraintLayout previous;

    public final TextView title;

    public final Button yes;

    public final ViewPageIndicator indicator;

    public final ConstraintLayout root;

    /**
     * root is first, but previous is the nineteenth of twenty-three arguments.
     */
    public PagerBinding(ConstraintLayout root, Button yes, ConstraintLayout headerLayout, ConstraintLayout footer, Button next, Guideline guideline1, Guideline guideline2, Guideline guideline3, ViewPageIndicator indicator, Button close, ConstraintLayout pagerLayout, TextView title, ViewPager2 pager, ImageView image1, ImageView image2, TextView text1, ImageView image3, TextView text2, ConstraintLayout previous, ImageView image4, TextView text3, TextView text4, TextView text5) {
        this.close = close;
        this.footer = footer;
        this.next = next;
        this.pager = pager;
        this.previous = previous;
        this.title = title;
        this.yes = yes;
        this.indicator = indicator;
        this.root = root;
    }

}
