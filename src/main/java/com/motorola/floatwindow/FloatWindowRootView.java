package com.motorola.floatwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.calletra.BaseFloatWindow;
import app.calletra.WindowKeyListener;

/**
 * Root view of a floating window. Watches touch events at window level to toggle
 * whether the window receives key events.
 */
public class FloatWindowRootView extends ConstraintLayout {

    public KeyCodeEventListener keyCodeEventListener;

    public FloatWindowRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.d("FloatWindowRootView", "dispatchTouchEvent:" + event.getAction());
        // Only ACTION_OUTSIDE counts as outside. Every other action, including move and up, is
        // treated as a touch inside.
        boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
        if (keyCodeEventListener != null) {
            // Any listener set here must be a WindowKeyListener, or the first touch throws
            // ClassCastException.
            WindowKeyListener listener = (WindowKeyListener) keyCodeEventListener;
            if (!outside) {
                // A touch inside the window makes it focusable so it gets key events.
                BaseFloatWindow floatWindow = listener.floatWindow;
                // The flag is cleared and the layout updated only while the flag is set, so
                // repeated touches don't call updateViewLayout on every event.
                if ((floatWindow.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
                    Log.i("CalleTraView", "enableKeyEvent");
                    floatWindow.layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    // While hidden, only layoutParams changes; the window manager is not called.
                    if (floatWindow.isViewShown()) {
                        floatWindow.windowManager.updateViewLayout(floatWindow.view, floatWindow.layoutParams);
                    }
                }
            } else {
                // A touch outside the window hands key focus back.
                listener.floatWindow.disableKeyEvent();
            }
        }

        // Runs for every touch, so the focus toggling never consumes the event.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Set a KeyCodeEventListener.
     *
     * @param keyCodeEventListener a listener which keyEvent can be toggled on/off within.
     */
    public void setKeyCodeEventListener(KeyCodeEventListener keyCodeEventListener) {
        this.keyCodeEventListener = keyCodeEventListener;
    }

    /**
     * A listener which keyEvent can be toggled on/off within.
     */
    public interface KeyCodeEventListener {
    }
}
