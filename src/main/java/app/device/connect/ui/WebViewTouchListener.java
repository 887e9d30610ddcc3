/*
 * Stateless touch listener that, on each touch, stops parent views from intercepting the gesture
 * and returns false so the WebView still handles it.
 */
package app.device.connect.ui;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public final class WebViewTouchListener implements View.OnTouchListener {
    public static final WebViewTouchListener INSTANCE = new WebViewTouchListener();

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ((WebView) view).requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
