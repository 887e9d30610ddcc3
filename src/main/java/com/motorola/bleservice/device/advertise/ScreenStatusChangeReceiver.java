/*
 * Turns screen broadcasts and default-display state changes into integer codes for one
 * ScreenStatusListener. Broadcasts give 0 for screen on, 1 for screen off and 2 for user present.
 * Display changes give 3 for on and 4 for off, and only while a display other than the default one
 * exists. register and unregister attach and detach both sources together, and the registered flag
 * makes a repeated call only log. Events arrive only between register and unregister, and a null
 * listener drops them.
 */
package com.motorola.bleservice.device.advertise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.ble.common.LogHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenStatusChangeReceiver extends BroadcastReceiver implements DisplayManager.DisplayListener {
    public ScreenStatusListener listener;
    /**
     * Set before the receivers are attached and cleared before they are detached, so a second
     * register without unregister returns early.
     */
    public AtomicBoolean registered = new AtomicBoolean(false);
    public DisplayManager displayManager;

    public interface ScreenStatusListener {
        void onScreenStateChange(int screenState);
    }

    public ScreenStatusChangeReceiver(Context context, ScreenStatusListener listener) {
        this.listener = listener;
        this.displayManager = (DisplayManager)context.getSystemService(
                Context.DISPLAY_SERVICE);
    }

    public void register(Context context) {
        if (registered.get()) {
            LogHelper.logInfo("ScreenStatusChangeReceiver", "already register");
            return;
        }
        registered.set(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, filter);
        // With a null handler the display callbacks run on the looper of the thread that calls
        // register.
        displayManager.registerDisplayListener(this, null);
    }

    public void unregister(Context context) {
        if (!registered.get()) {
            LogHelper.logInfo("ScreenStatusChangeReceiver", "already unregister");
            return;
        }
        registered.set(false);
        context.unregisterReceiver(this);
        displayManager.unregisterDisplayListener(this);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId != Display.DEFAULT_DISPLAY) {
            return;
        }
        // Only react when displays other than the default one are present.
        Display[] allDisplays = displayManager.getDisplays();
        if (allDisplays != null && displayManager.getDisplays().length == 1
                && allDisplays[0].getDisplayId() == Display.DEFAULT_DISPLAY) {
            return;
        }
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // Display states other than STATE_ON and STATE_OFF leave -1, so nothing is sent for them.
        int screenState = -1;
        if (display.getState() == Display.STATE_OFF) {
            screenState = 4;  // display off
        } else if (display.getState() == Display.STATE_ON) {
            screenState = 3;  // display on
        }
        if (listener != null && screenState != -1) {
            listener.onScreenStateChange(screenState);
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the three in the filter keeps -1 and is dropped. The context
        // parameter is not used.
        int screenState = -1;
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
           screenState = 1;
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
           screenState = 0;
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
           screenState = 2;
        }
        if (listener != null && screenState != -1) {
            listener.onScreenStateChange(screenState);
        }
    }
}
