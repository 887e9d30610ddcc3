/*
 * Shared stateless touch listener. It asks the touched WebView's parents not to intercept the
 * gesture, so scrolling and zooming stay inside the page. The view must be a WebView, and
 * returning false leaves the event to it.
 */
package app.device.connect.ui;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public final class TouchDisallowInterceptListener implements View.OnTouchListener {
    public static final TouchDisallowInterceptListener INSTANCE;

    static {
        INSTANCE = new TouchDisallowInterceptListener();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ((WebView) view).requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
