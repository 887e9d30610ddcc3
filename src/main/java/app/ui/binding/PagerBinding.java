/*
 * Gathers a paged screen's views into final fields: the root, the pager, footer and pager layouts,
 * the page indicator, back, next and start buttons, a skip text and a previous layout. The
 * constructor takes twenty-three views by position and keeps ten of them.
 */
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

    public final Button nextButton;

    public final ConstraintLayout footerLayout;

    public final Button startButton;

    public final ViewPager2 pager;

    /**
     * previous is a ConstraintLayout while startButton is a Button; code treating both alike must
     * use them as plain View.
     */
    public final ConstraintLayout previous;

    public final ConstraintLayout pagerLayout;

    public final TextView skipText;

    public final Button backButton;

    /**
     * indicator is the ninth argument, right after the three guidelines.
     */
    public final ViewPageIndicator indicator;

    public final ConstraintLayout root;

    /**
     * backButton, startButton and nextButton are the second, fifth and tenth arguments and share
     * the Button type, so only their position checks them; previous is nineteenth, among image and
     * text views.
     */
    public PagerBinding(ConstraintLayout root, Button backButton, ConstraintLayout headerLayout, ConstraintLayout footerLayout, Button startButton, Guideline guideline1, Guideline guideline2, Guideline guideline3, ViewPageIndicator indicator, Button nextButton, ConstraintLayout pagerLayout, TextView skipText, ViewPager2 pager, ImageView image1, ImageView image2, TextView text1, ImageView image3, TextView text2, ConstraintLayout previous, ImageView image4, TextView text3, TextView text4, TextView text5) {
        this.nextButton = nextButton;
        this.footerLayout = footerLayout;
        this.startButton = startButton;
        this.pagerLayout = pagerLayout;
        this.pager = pager;
        this.previous = previous;
        this.skipText = skipText;
        this.backButton = backButton;
        this.indicator = indicator;
        this.root = root;
    }

}
