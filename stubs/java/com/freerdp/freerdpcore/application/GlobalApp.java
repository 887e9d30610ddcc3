package com.freerdp.freerdpcore.application;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.freerdp.freerdpcore.domain.ManualBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Application base class of FreeRDP's Android core (com.freerdp.freerdpcore),
 * the native RDP client library the app is built on. The native library is not rebuilt here: this
 * class keeps only the members the app calls (display metrics shared with the floating window,
 * the main-activity flag, the session list and its disconnect).
 */
public class GlobalApp extends Application {
    private static final DisplayMetrics realMetrics = new DisplayMetrics();
    private static boolean mainActivityStatus = false;
    private static final List<SessionState> sessions = new ArrayList<>();

    public WindowManager mWindowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    /** Copies the last stored real display metrics into outMetrics (all zero until stored). */
    public static void getRealMetrics(DisplayMetrics outMetrics) {
        synchronized (realMetrics) {
            outMetrics.setTo(realMetrics);
        }
    }

    public static void setRealMetrics(DisplayMetrics metrics) {
        synchronized (realMetrics) {
            realMetrics.setTo(metrics);
        }
    }

    public static boolean getMainActivityStatus() {
        return mainActivityStatus;
    }

    public static void setMainActivityStatus(boolean status) {
        mainActivityStatus = status;
    }

    public int getCurrentDisplayId() {
        return mWindowManager.getDefaultDisplay().getDisplayId();
    }

    /** Creates a session for the bookmark; it connects when SessionState.connect is called. */
    public static SessionState createSession(ManualBookmark bookmark, Context context) {
        SessionState session = new SessionState(bookmark);
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    /** Disconnects and forgets every session created so far. */
    public static void disConnectAllSessions() {
        List<SessionState> all;
        synchronized (sessions) {
            all = new ArrayList<>(sessions);
            sessions.clear();
        }
        for (SessionState session : all) {
            session.disconnect();
        }
    }
}
