package app.ui.binding;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewpager2.widget.ViewPager2;

import com.motorola.zenvetra.ui.widgets.ViewPageIndicator;

/**
 * Views for one paged layout: a ViewPager2, its page indicator, and three buttons.
 */
public final class PagerBinding {

    public final Button thirdButton;

    public final ConstraintLayout footerLayout;

    public final Button secondButton;

    public final ViewPager2 pager;

    /**
     * previous is a ConstraintLayout while secondButton is a Button; code treating both alike must
     * use them as plain View.
     */
    public final ConstraintLayout previous;

    public final ConstraintLayout pagerLayout;

    public final TextView title;

    public final Button firstButton;

    public final ViewPageIndicator indicator;

    public final ConstraintLayout root;

    /**
     * root is first, but previous is the nineteenth of twenty-three arguments.
     */
    public PagerBinding(ConstraintLayout root, Button firstButton, ConstraintLayout headerLayout, ConstraintLayout footerLayout, Button secondButton, Guideline guideline1, Guideline guideline2, Guideline guideline3, ViewPageIndicator indicator, Button thirdButton, ConstraintLayout pagerLayout, TextView title, ViewPager2 pager, ImageView image1, ImageView image2, TextView text1, ImageView image3, TextView text2, ConstraintLayout previous, ImageView image4, TextView text3, TextView text4, TextView text5) {
        this.thirdButton = thirdButton;
        this.footerLayout = footerLayout;
        this.secondButton = secondButton;
        this.pagerLayout = pagerLayout;
        this.pager = pager;
        this.previous = previous;
        this.title = title;
        this.firstButton = firstButton;
        this.indicator = indicator;
        this.root = root;
    }

}
