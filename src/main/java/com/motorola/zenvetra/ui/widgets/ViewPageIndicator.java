/*
 * Draws one dot per page of a ViewPager2 in the unselected color, then a selected dot on top whose
 * position slides with the pager's scroll. Nothing is drawn until the viewPager field is set from
 * outside. The indicator only follows the pager once pageChangeCallback is registered on it. That
 * callback writes the page state and invalidates, and onDraw reads that state. onLayout keeps
 * isRtl in step with the layout direction so the row is mirrored. onMeasure sizes the view to fit
 * the dots when the width is not fixed.
 */
package com.motorola.zenvetra.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.freerdp.freerdpcore.R;

/**
 * Row of page dots for a ViewPager2. currentPage and scrollOffset are updated only through
 * pageChangeCallback.
 */
public class ViewPageIndicator extends View {

    public final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius and gap between dots, both in pixels.
     */
    public float dotRadius;
    public float dotSpacing;
    public boolean isRtl = false;
    /**
     * Center-to-center distance between neighboring dots; for example, radius 2 px and spacing 4
     * px give 8 px.
     */
    public float dotStep;
    public float scrollOffset;
    public int currentPage;
    /**
     * Last state from onPageScrollStateChanged, where 0 means idle.
     */
    public int scrollState;
    public ViewPager2 viewPager;

    public int selectedColor = Color.BLUE;
    public int unselectedColor = Color.GRAY;

    public ViewPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        // default values
        int dotRadius = (int) getResources().getDimensionPixelSize(R.dimen.dp_2);
        int dotSpacing = (int) getResources().getDimensionPixelSize(R.dimen.dp_4);

        if (null != attrs) {
            // get xml values
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    com.motorola.zenvetra.R.styleable.PageIndicator);
            // Attribute indices: 2 is the selected color, 0 the unselected color, 1 the dot radius
            // and 3 the dot spacing.
            selectedColor = typedArray.getColor(2, Color.BLUE);
            unselectedColor = typedArray.getColor(0, Color.GRAY);
            this.dotRadius = typedArray.getDimension(1, dotRadius);
            this.dotSpacing = typedArray.getDimension(3, dotSpacing);
            typedArray.recycle();
        } else {
            this.dotRadius = dotRadius;
            this.dotSpacing = dotSpacing;
            selectedColor = Color.BLUE;
            unselectedColor = Color.GRAY;
        }
        this.selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(selectedColor);
        this.unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(unselectedColor);

        // Computed once here, so later changes to dotRadius or dotSpacing do not change the
        // offsets the page callback produces.
        dotStep = this.dotRadius * 2 + this.dotSpacing;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null == viewPager) return;    // Do nothing
        // Expects the bound pager to already have an adapter.
        int itemCount = viewPager.getAdapter().getItemCount();

        if (itemCount == 0) return;        // Do nothing

        // If the adapter shrank below the current page, the pager is moved to the last page and
        // drawing is left to the next pass.
        if (currentPage >= itemCount) {
            int now = itemCount - 1;
            if (viewPager == null) throw new IllegalStateException("Didn't bind ViewPager.");
            viewPager.setCurrentItem(now);
            currentPage = now;
            invalidate();
            return;
        }

        // Draw dots
        float spacing = getPaddingTop() + dotRadius;
        float _dotStep = this.dotRadius * 2 + this.dotSpacing;
        float startX = getWidth() / 2;

        // Half the row's span in steps, used to center the row on startX. With 4 pages it is 1.5,
        // so with an 8 px step the LTR dots land at startX - 12, - 4, + 4 and + 12.
        float blankStart = (itemCount - 1) / 2.0f;
        for (int i = 0; i < itemCount; i++) {
            if (isRtl) {
                // In RTL the order is mirrored, so page 0 is the rightmost dot.
                float clientX = ((blankStart - i) * _dotStep) + startX;
                canvas.drawCircle(clientX, spacing, dotRadius, unselectedPaint);
            } else {
                float clientX = startX - ((blankStart - i) * _dotStep);
                canvas.drawCircle(clientX, spacing, dotRadius, unselectedPaint);
            }
        }

        // Draw selected dot
        if (isRtl) {
            // The selected dot is placed by scrollOffset from the first dot, which is the rightmost
            // in RTL.
            canvas.drawCircle(startX + blankStart * _dotStep - scrollOffset, spacing, dotRadius, selectedPaint);
        } else {
            // Starts at the first dot and moves right by scrollOffset. For example, halfway from
            // page 2 to page 3 with an 8 px step gives 2.5 * 8 = 20 px past the first dot.
            canvas.drawCircle(startX - blankStart * _dotStep + scrollOffset, spacing, dotRadius, selectedPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshed on each layout, so a direction change mirrors the dots on the next draw.
        isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MEASURE THE WIDTH
        //
        int desiredWidth = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Without a bound ViewPager the given width is used as is
        if (widthMode == MeasureSpec.EXACTLY || null == viewPager) {
            desiredWidth = widthSize;
        } else {
            int itemCount = viewPager.getAdapter().getItemCount();

            float pageWidth = 2 * dotRadius;
            // Dots plus gaps plus horizontal padding, with 1 px added to cover truncation. For
            // example, 4 dots of radius 2 and spacing 4 give 16 + 12 + 1 = 29 px plus padding.
            // UNSPECIFIED mode keeps this value.
            desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + (itemCount * pageWidth) + ((itemCount - 1) * dotSpacing) + 1);

            if (widthMode == MeasureSpec.AT_MOST) {    // Respect AT_MOST value if that was what is called for by measureSpec
                desiredWidth = Math.min(desiredWidth, widthSize);
            }
        }

        // MEASURE THE HEIGHT
        //
        int height = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // One dot diameter plus vertical padding and 1 px; UNSPECIFIED mode keeps this value
            // as is.
            height = (int) (2 * dotRadius + getPaddingTop() + getPaddingBottom() + 1);

            if (heightMode == MeasureSpec.AT_MOST) {    // Respect AT_MOST value if that was what is called for by measureSpec
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(desiredWidth, height);
    }

    /**
     * Has an effect only once registered on the pager. It keeps its state in the view's fields and
     * redraws after each update.
     */
    public ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            super.onPageScrolled(position, offset, offsetPixels);
            // position is the leftmost visible page and offset its fraction toward the next page,
            // so the selected dot moves smoothly between dots during a swipe.
            currentPage = position;
            scrollOffset = (position + offset) * dotStep;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Only jump directly while the pager is idle
            if (scrollState == 0) {
                currentPage = position;
                scrollOffset = position * dotStep;
                invalidate();
            }
        }
    };
}
