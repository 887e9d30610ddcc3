package com.freerdp.freerdpcore.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for the surface view of FreeRDP's Android core that draws a session's desktop. No
 * desktop is drawn here (the native client is not rebuilt); the view keeps the zoom the app sets.
 */
public class SessionView extends SurfaceView {
    private float zoom = 1.0f;

    public SessionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        requestLayout();
    }

    public float getZoom() {
        return zoom;
    }
}
