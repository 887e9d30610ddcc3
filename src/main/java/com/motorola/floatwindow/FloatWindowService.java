/*
 * The session and the window live in fields shared by onStartCommand, the session-end receiver and
 * onDestroy. A start first removes any earlier window, sizes the desktop from the display and
 * creates the session. It then adds and scales the window, and only after that posts the connect.
 * The receiver is registered for the whole life of the service and turns a failure or a disconnect
 * into dismissWindow plus stopSelf.
 */
package com.motorola.floatwindow;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.calletra.CalleTraWindow;
import app.calletra.ServiceConnectTask;
import app.remote.decoder.DecoderConfig;
import app.remote.decoder.DeviceUtils;
import app.util.AppLog;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.application.SessionState;
import com.freerdp.freerdpcore.domain.ManualBookmark;

/**
 * Shows a PC's remote desktop in a floating window. Each start (extras CONNECT_VIA_BLE: the PC's
 * host, KEY_PORT: its RDP port, key_remote_device_name) builds a session for that host and port,
 * adds a CalleTraWindow over other apps and connects the session. The window goes away when the
 * session ends or the service is destroyed.
 */
public class FloatWindowService extends Service {
    private static final String TAG = "FloatWindowService";

    /**
     * Replaced by each start. dismissWindow does not clear it, so it keeps the last session after
     * the window is gone.
     */
    public SessionState session;
    /**
     * Null whenever no window is on screen; dismissWindow clears it after removing the view.
     */
    public CalleTraWindow window;

    /** Removes the window once the session is disconnected or fails to connect. */
    public final BroadcastReceiver sessionEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which matches neither event and is ignored.
            int eventType = intent.getIntExtra(SessionState.EVENT_TYPE, -1);
            if (eventType == SessionState.FREERDP_EVENT_CONNECTION_FAILURE
                    || eventType == SessionState.FREERDP_EVENT_DISCONNECTED) {
                AppLog.debug(TAG, "session ended, event " + eventType);
                dismissWindow();
                // Stopping leads to onDestroy, whose second dismissWindow does nothing because
                // window is already null.
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this process. Registering here rather than on each start
        // means one receiver covers every session this service creates.
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionEndReceiver,
                new IntentFilter(SessionState.ACTION_EVENT_FREERDP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no host to connect to. START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String host = intent.getStringExtra("CONNECT_VIA_BLE");
        // A missing port extra becomes 0 and is passed on unchanged.
        int port = intent.getIntExtra("KEY_PORT", 0);
        String remoteName = intent.getStringExtra("key_remote_device_name");
        AppLog.debug(TAG, "start session host:" + host + " port:" + port + " remote:" + remoteName);
        // A new connection replaces the window of an earlier one.
        dismissWindow();

        // The remote desktop is asked for at the size of this display, in landscape.
        DisplayMetrics metrics = new DisplayMetrics();
        GlobalApp.getRealMetrics(metrics);
        // When getRealMetrics leaves either side at 0, the resource display metrics are used
        // instead.
        if (metrics.widthPixels == 0 || metrics.heightPixels == 0) {
            metrics = getResources().getDisplayMetrics();
        }
        // The longer side becomes the width, so a 1080 by 2400 portrait display asks for 2400 by
        // 1080.
        DecoderConfig config = new DecoderConfig(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels), 30);
        ManualBookmark bookmark = DeviceUtils.buildBookmark(config);
        bookmark.setHostname(host);
        bookmark.setPort(port);
        session = GlobalApp.createSession(bookmark, getApplicationContext());

        window = new CalleTraWindow(this);
        window.scaleBaseWidth = config.width;
        window.scaleBaseHeight = config.height;
        window.calcScale();
        window.initLayoutParams();
        window.windowManager.addView(window.view, window.layoutParams);
        window.shown = true;
        // Message 100 applies the scale to the session view and then resizes the window.
        window.updateHandler.sendEmptyMessage(100);
        // Posting puts the connect behind any work already queued on the window's handler, and
        // after the view was added above.
        window.handler.post(new ServiceConnectTask(this));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no session-end broadcast can reach dismissWindow while the
        // service is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionEndReceiver);
        dismissWindow();
        super.onDestroy();
    }

    private void dismissWindow() {
        if (window != null) {
            // A resize still queued for the window must not reach a removed view.
            window.updateHandler.removeCallbacksAndMessages(null);
            window.dismiss();
            window = null;
        }
    }
}
