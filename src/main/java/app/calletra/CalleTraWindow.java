/*
 * Floating remote-session window that shows a SessionView in an overlay, is dragged by its title
 * bars and collapses to a mini title bar on a tap. Size changes flow through UpdateHandler:
 * surface changes, zoom changes and every drag release post MSG_UPDATE_FLOAT_WINDOW, and
 * notifyUpdateWindow then sizes the window to fit. The expanded window takes the session view plus
 * the title bar, and the collapsed one takes the mini bar. calcScale derives the zoom from the
 * screen size and scaleBaseWidth/scaleBaseHeight. When floatWindowSupported is true the window is
 * focusable, drops key focus on collapse and asks for it again after expanding.
 */
package app.calletra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.remote.decoder.DeviceUtils;

import com.freerdp.freerdpcore.R;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.presentation.SessionView;
import com.motorola.floatwindow.FloatWindowRootView;

public class CalleTraWindow extends BaseFloatWindow {
    public ConstraintLayout closeView;
    public ImageView closeImage;
    public View resizeLeft;
    public View resizeRight;
    public View resizeBottom;
    /**
     * Zoom applied by message 100. It is 0.8 by default, raised to 1.35 in the constructor in some
     * cases, and recomputed by calcScale.
     */
    public float scale = 0.8f;
    public float savedZoom = 1.0f;
    public float maxScale = 1.0f;
    /**
     * Screen size in pixels, used as the drag bounds and by calcScale.
     */
    public int deviceWidth = 0;
    public int deviceHeight = 0;
    /**
     * calcScale divides by these, so they must be nonzero before it runs.
     */
    public int scaleBaseWidth = 0;
    public int scaleBaseHeight = 0;
    public final int[] minSize = {100, 100};
    public Rect windowBounds = new Rect();
    public final Rect visibleBounds = new Rect();
    public final Rect displayRect = new Rect();
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public final int[] windowLocation = new int[2];
    public final int[] parentLocation = new int[2];
    public boolean floatWindowSupported = false;
    public UpdateHandler updateHandler;
    public ConstraintLayout titleBar;
    public ConstraintLayout miniTitleBar;
    public SessionView sessionView;
    public ImageView navigationBar;

    public SurfaceHolder surfaceHolder = null;

    @SuppressLint("ClickableViewAccessibility")
    public CalleTraWindow(Context context) {
        super(context);
        floatWindowSupported = DeviceUtils.isArcDevice(context);
        // Must be set before initLayoutParams runs, since that call reads it to clear
        // FLAG_NOT_FOCUSABLE.
        if (floatWindowSupported) {
            focusable = true;
        }
        updateHandler = new UpdateHandler();
        gravity = Gravity.TOP | Gravity.START;
        minWidth = 200;
        minHeight = 200;
        GlobalApp.getRealMetrics(displayMetrics);
        // Falls back to the display's real metrics when GlobalApp leaves either dimension at zero.
        if (displayMetrics.heightPixels == 0 || displayMetrics.widthPixels == 0) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        // Starts larger while the main activity is up on a non-tablet; calcScale applies the same
        // 1.35 factor in that case when the screen is also portrait.
        if (GlobalApp.getMainActivityStatus() && !DeviceUtils.isTablet(context)) {
            scale = 1.35f;
        }
        deviceWidth = displayMetrics.widthPixels;
        deviceHeight = displayMetrics.heightPixels;

        view = View.inflate(context, R.layout.float_window_session, null);
        sessionView = view.findViewById(R.id.sessionView);

        closeView = view.findViewById(R.id.close_view);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickView) {
                GlobalApp.disConnectAllSessions();
                // A resize still queued for the window must not reach a removed view.
                updateHandler.removeCallbacksAndMessages(null);
                dismiss();
            }
        });
        miniTitleBar = view.findViewById(R.id.layout_mini_title_bar);
        // The window starts expanded, so notifyUpdateWindow sizes it from the session view.
        miniTitleBar.setVisibility(View.GONE);
        titleBar = view.findViewById(R.id.layout_title_bar);
        resizeLeft = view.findViewById(R.id.resize_view_left);
        resizeRight = view.findViewById(R.id.resize_view_right);
        resizeBottom = view.findViewById(R.id.resize_view_bottom);
        // Both bars share one listener, which tells them apart by view id on release.
        miniTitleBar.setOnTouchListener(dragListener);
        titleBar.setOnTouchListener(dragListener);
        closeImage = view.findViewById(R.id.image_close);
        navigationBar = view.findViewById(R.id.navigation_bar);
        surfaceHolder = sessionView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("CalleTraView", " surfaceChanged width:" + width + ",height:" + height);
                // Zero-sized surface changes post no resize.
                if (height > 0 && width > 0) {
                    updateHandler.sendEmptyMessage(UpdateHandler.MSG_UPDATE_FLOAT_WINDOW);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // The root is cast to FloatWindowRootView only on these devices, where the key listener is
        // attached once.
        if (floatWindowSupported) {
            ((FloatWindowRootView) view).setKeyCodeEventListener(new WindowKeyListener(this));
        }
    }

    /**
     * Built with Handler's no-argument constructor, so its messages run on the looper of the
     * thread that constructed the window. Its queue is separate from the base-class handler that
     * dismiss clears.
     */
    public class UpdateHandler extends Handler {
        public static final int MSG_UPDATE_FLOAT_WINDOW = 200;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // apply the current scale, then resize the window
                case 100:
                    if (sessionView != null) {
                        sessionView.setZoom(scale);
                        // The resize is deferred 30 ms so that notifyUpdateWindow reads the
                        // session view size after the zoom change has had a chance to lay out.
                        updateHandler.sendEmptyMessageDelayed(UpdateHandler.MSG_UPDATE_FLOAT_WINDOW, 30);
                        return;
                    }
                    return;
                case MSG_UPDATE_FLOAT_WINDOW:
                    notifyUpdateWindow();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Does nothing until initLayoutParams has run. Expanded example: a 720×405 session view under
     * a 48-pixel title bar gives a 720×453 window.
     */
    private void notifyUpdateWindow() {
        Log.d("CalleTraView", "notifyUpdateWindow");
        if (layoutParams != null) {
            if (miniTitleBar.getVisibility() == View.VISIBLE) {
                layoutParams.width = miniTitleBar.getWidth();
                layoutParams.height = miniTitleBar.getHeight();
                // When collapsed, the window takes the mini bar's measured size and the session
                // gets the same near-zero zoom the tap handler sets.
                sessionView.setZoom(0.0001f);
            } else {
                layoutParams.width = sessionView.getWidth();
                layoutParams.height = sessionView.getHeight() + titleBar.getHeight();
            }
            windowManager.updateViewLayout(view, layoutParams);
        }
    }

    /**
     * Takes the shorter screen side over scaleBaseHeight, multiplies it by 1.35 when the main
     * activity is up on a non-tablet in portrait and by 0.8 otherwise, then caps the result at
     * width over scaleBaseWidth. Example: a 1080×2400 portrait screen with bases 1000×1200 gives
     * 1080/1200 = 0.9, which becomes 1.215 or 0.72. The cap of 1080/1000 = 1.08 then turns 1.215
     * into 1.08.
     */
    public final void calcScale() {
        float fixedScale;
        Log.d("CalleTraView", "calcScale mGlobalDeviceWidth:" + deviceWidth + ", mGlobalDeviceHeight:" + deviceHeight);
        int width = deviceWidth;
        int height = deviceHeight;
        if (width > height) {
            fixedScale = ((float) height) / scaleBaseHeight;
        } else {
            fixedScale = ((float) width) / scaleBaseHeight;
        }
        if (!GlobalApp.getMainActivityStatus() || DeviceUtils.isTablet(context) || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            scale = fixedScale * 0.8f;
        } else {
            scale = 1.35f * fixedScale;
        }
        float widthScale = ((float) deviceWidth) / scaleBaseWidth;
        scale = Math.min(scale, widthScale);
        Log.d("CalleTraView", "fixed scale of device height:" + scale + ", widthScale:" + widthScale);
    }

    /**
     * Sets FLAG_NOT_FOCUSABLE only if it is currently clear, and pushes the change to the window
     * only while the view is shown. layoutParams must already exist.
     */
    public final void disableKeyEvent() {
        if ((layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
            Log.i("CalleTraView", "disableKeyEvent");
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            if (isViewShown()) {
                windowManager.updateViewLayout(view, layoutParams);
            }
        }
    }

    // Drags the window by its title bars; a tap without movement collapses or expands it.
    public View.OnTouchListener dragListener = new View.OnTouchListener() {
        // Set once any single move event shifts more than 2 pixels on either axis, and reset on
        // every release.
        private boolean moved = false;
        private float lastX;
        private float lastY;

        @Override
        public boolean onTouch(View onTouchView, MotionEvent event) {
            float x = event.getRawX();
            float y = event.getRawY();
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        if (Math.abs(dx) > 2.0f || Math.abs(dy) > 2.0f) {
                            moved = true;
                        }
                        // Every move shifts the window, even one below the 2-pixel tap threshold.
                        layoutParams.x = (int) (layoutParams.x + dx);
                        layoutParams.y = (int) (layoutParams.y + dy);
                        // Keeps the window on screen, with x between 0 and deviceWidth minus its
                        // width. If the window is wider than the screen, maxX is negative and the
                        // last check wins, so x ends at maxX.
                        int maxX = deviceWidth - layoutParams.width;
                        int maxY = deviceHeight - layoutParams.height;
                        if (layoutParams.x < 0) {
                            layoutParams.x = 0;
                        }
                        if (layoutParams.y < 0) {
                            layoutParams.y = 0;
                        }
                        if (layoutParams.x > maxX) {
                            layoutParams.x = maxX;
                        }
                        if (layoutParams.y > maxY) {
                            layoutParams.y = maxY;
                        }
                        windowManager.updateViewLayout(view, layoutParams);
                        // Later deltas are measured from this event's raw position.
                        lastX = x;
                        lastY = y;
                    }
                } else {
                    // A release without a move is a tap, which collapses or expands the window
                    // depending on which bar was touched.
                    if (!moved) {
                        if (onTouchView.getId() == R.id.layout_title_bar) {
                            miniTitleBar.setVisibility(View.VISIBLE);
                            // The current zoom is saved before the near-zero collapse zoom
                            // replaces it.
                            savedZoom = sessionView.getZoom();
                            sessionView.setZoom(0.0001f);
                            titleBar.setVisibility(View.GONE);
                            resizeLeft.setVisibility(View.GONE);
                            resizeRight.setVisibility(View.GONE);
                            resizeBottom.setVisibility(View.GONE);
                            view.findViewById(R.id.layoutSessionView).setVisibility(View.GONE);
                            if (floatWindowSupported) {
                                // The collapsed window stops taking key input.
                                disableKeyEvent();
                            }
                        } else if (onTouchView.getId() == R.id.layout_mini_title_bar) {
                            miniTitleBar.setVisibility(View.GONE);
                            // A saved zoom at or below the collapse value falls back to 1.0, so
                            // expanding never restores a near-zero zoom.
                            sessionView.setZoom(savedZoom <= 0.0001f ? 1.0f : savedZoom);
                            resizeLeft.setVisibility(View.VISIBLE);
                            resizeRight.setVisibility(View.VISIBLE);
                            resizeBottom.setVisibility(View.VISIBLE);
                            titleBar.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.layoutSessionView).setVisibility(View.VISIBLE);
                            if (floatWindowSupported) {
                                // Focus is requested on the session view a second after expanding.
                                updateHandler.postDelayed(new RequestFocusTask(CalleTraWindow.this), 1000);
                            }
                        }
                    }
                    moved = false;
                    // Every release, drag or tap, queues a resize so the window matches the new
                    // layout.
                    updateHandler.sendEmptyMessageDelayed(UpdateHandler.MSG_UPDATE_FLOAT_WINDOW, 30);
                }
            } else {
                // Starts a gesture, so later move deltas are measured from here.
                lastX = x;
                lastY = y;
                Log.d("CalleTraView", " ACTION_DOWN mLayoutParams.x:" + layoutParams.x + ",mLayoutParams.y:" + layoutParams.y);
            }
            // Consumes every event so the bar keeps receiving the whole gesture.
            return true;
        }
    };
}
