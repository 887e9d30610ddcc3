package com.freerdp.freerdpcore.application;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freerdp.freerdpcore.domain.ManualBookmark;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for one RDP session of FreeRDP's Android core. The native RDP client is not rebuilt:
 * connect opens a plain TCP connection to the bookmark's host and port and reports the outcome
 * through the connection event the app listens for (a local broadcast with action
 * ACTION_EVENT_FREERDP and the int extra EVENT_TYPE): connected, connection failed, or
 * disconnected when the peer closes the connection or the session is disconnected. No RDP data is
 * exchanged; bytes the peer sends are read and dropped.
 */
public class SessionState {
    public static final String ACTION_EVENT_FREERDP = "com.freerdp.freerdp.event.freerdp";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final int FREERDP_EVENT_CONNECTION_SUCCESS = 1;
    public static final int FREERDP_EVENT_CONNECTION_FAILURE = 2;
    public static final int FREERDP_EVENT_DISCONNECTED = 3;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final ManualBookmark bookmark;
    private Socket socket;
    private boolean closed = false;

    public SessionState(ManualBookmark bookmark) {
        this.bookmark = bookmark;
    }

    /** Connects on a background thread; the result arrives as a connection event. */
    public void connect(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket connection = new Socket();
                try {
                    connection.connect(new InetSocketAddress(bookmark.getHostname(), bookmark.getPort()), CONNECT_TIMEOUT_MS);
                } catch (IOException | IllegalArgumentException e) {
                    closeQuietly(connection);
                    sendEvent(appContext, FREERDP_EVENT_CONNECTION_FAILURE);
                    return;
                }
                synchronized (SessionState.this) {
                    if (closed) {
                        closeQuietly(connection);
                        return;
                    }
                    socket = connection;
                }
                sendEvent(appContext, FREERDP_EVENT_CONNECTION_SUCCESS);
                try {
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) != -1) {
                        // no RDP protocol here: the peer's bytes are dropped
                    }
                } catch (IOException e) {
                    // the connection was closed on either side
                }
                closeQuietly(connection);
                sendEvent(appContext, FREERDP_EVENT_DISCONNECTED);
            }
        }, "SessionState-" + bookmark.getHostname()).start();
    }

    /** Closes the connection; the connecting thread then sends the disconnected event. */
    public void disconnect() {
        Socket connection;
        synchronized (this) {
            closed = true;
            connection = socket;
        }
        if (connection != null) {
            closeQuietly(connection);
        }
    }

    private static void sendEvent(Context context, int eventType) {
        Intent intent = new Intent(ACTION_EVENT_FREERDP);
        intent.putExtra(EVENT_TYPE, eventType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void closeQuietly(Socket connection) {
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }
}
