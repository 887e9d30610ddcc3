package com.motorola.zenvetra.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that its marquee keeps scrolling.
 */
public class MarqueTextView extends TextView {
    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every instance reports focus, so several marquees on one screen can scroll at once.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
