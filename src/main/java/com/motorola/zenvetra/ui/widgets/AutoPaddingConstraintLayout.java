/*
 * ConstraintLayout whose start and end padding are computed instead of taken from the layout. In
 * multi-window mode on a display wider than maxAspectRatio, both sides get padding that narrows
 * the content toward that ratio; otherwise the padding is zero. getPaddingStart and getPaddingEnd
 * both delegate to calculateSidePadding, which recomputes from the current display metrics on each
 * call. init loads paddingRatio from resources.
 */
package com.motorola.zenvetra.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.motorola.zenvetra.R;

public class AutoPaddingConstraintLayout extends ConstraintLayout {
    public float maxAspectRatio = 2.2f;
    public float paddingRatio;

    public AutoPaddingConstraintLayout(Context context, AttributeSet set) {
        super(context, set);
        this.init();
    }

    @Override
    public Object getDesignInformation(int type, Object value) {
        return super.getDesignInformation(type, value);
    }

    /**
     * Example: a 2400x1000 display gives ratio 2.4 > 2.2 and an excess of 2400 - 2200 = 200. With
     * paddingRatio 0.1 the padding is 100 - 20 = 80 per side. A paddingRatio above 0.5 makes the
     * result negative, which the clamp below turns into 0.
     */
    public final int calculateSidePadding() {
        // Side padding is only added in multi-window mode
        if (!(this.getContext() instanceof Activity) || !((Activity) this.getContext()).isInMultiWindowMode()) {
            return 0;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        float width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;
        float ratio = (width * 1.0f / height);
        int padding = (ratio > this.maxAspectRatio)
                ? (int) ((width - height * this.maxAspectRatio) / 2.0f - (width - height * this.maxAspectRatio) * this.paddingRatio)
                : 0;
        if (padding < 0) {
            padding = 0;
        }
        return padding;
    }

    public final void init() {
        this.getPaddingStart();
        this.getPaddingEnd();
        this.paddingRatio = this.getResources().getFloat(R.dimen.customize_end_padding_ratio);
    }

    @Override
    public int getPaddingEnd() {
        return this.calculateSidePadding();
    }

    @Override
    public int getPaddingStart() {
        return this.calculateSidePadding();
    }
}
