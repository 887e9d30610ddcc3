/*
 * Base for an app-overlay window. The constructor fetches a WindowManager through the application
 * context and creates a main-looper Handler. initLayoutParams then builds the overlay parameters
 * from the current focusable and gravity fields. dismiss detaches the view and drops pending
 * handler work. The view itself is supplied by a subclass.
 */
package app.calletra;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public abstract class BaseFloatWindow {
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View view;
    /**
     * Cleared by dismiss once both the view and the window manager exist.
     */
    public boolean shown;
    public int gravity = Gravity.CENTER;
    public int minWidth = 0;
    public int minHeight = 0;
    public Handler handler;
    public Context context;

    public boolean focusable = false;

    public void dismiss() {
        if (!(this.view == null || this.windowManager == null)) {
            // removeView is only called on an attached view, so dismiss can run twice, or before
            // the window was ever added, without removing anything.
            if (this.view.isAttachedToWindow()) {
                this.windowManager.removeView(this.view);
            }
            this.shown = false;
        }
        // Pending callbacks are cleared even when there is no view, so queued work cannot run
        // after dismissal.
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isViewShown() {
        View view = this.view;
        return view != null && view.isShown();
    }

    /**
     * Reads focusable and gravity once, so changes made to them after this call do not reach
     * layoutParams.
     */
    public void initLayoutParams() {
        this.layoutParams = newLayoutParamsByPackageName(this.context);
        // A focusable window drops only FLAG_NOT_FOCUSABLE so it can take key input, and every
        // other flag is kept.
        if (this.focusable) {
            this.layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        this.layoutParams.gravity = this.gravity;
    }

    private WindowManager.LayoutParams newLayoutParamsByPackageName(Context appContext) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // This overlay type needs the draw-over-other-apps permission to be added.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.packageName = appContext.getPackageName();
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // Not focusable plus not touch modal lets touches outside the window reach whatever lies
        // beneath it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSPARENT;
        return params;
    }

    public BaseFloatWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
    }
}
