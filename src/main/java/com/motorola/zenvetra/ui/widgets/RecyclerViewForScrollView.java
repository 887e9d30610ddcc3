package com.motorola.zenvetra.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView meant to be nested in a ScrollView: it measures its full content height and
 * keeps the parent from intercepting touches once a vertical drag goes past a threshold.
 */
public class RecyclerViewForScrollView extends RecyclerView {
    public float downY;

    public RecyclerViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, so the drag distance is not affected by the list itself
                // moving.
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 200 is raw pixels, so the threshold is physically shorter on denser screens.
                if (Math.abs(ev.getRawY() - downY) > 200) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Hands interception back to the parent for the next gesture.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;

        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthSpec,int heightSpec) {
        // Integer.MAX_VALUE >> 2 (536870911) fits the spec's size bits. As AT_MOST, it lets every
        // row be measured instead of being capped at the parent's height.
        super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST));
    }
}
