package app.connect.service;

import android.widget.Toast;

/**
 * Shows a short toast whose string is formatted with 100000 as its argument. It needs a looper
 * thread.
 */
public final class ShowSessionLimitToast implements Runnable {
    public final RemoteClipboardManager helper;

    public ShowSessionLimitToast(RemoteClipboardManager helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        String message = helper.appContext.getString(2131820582, 100000);
        Toast.makeText(this.helper.appContext, message,
                Toast.LENGTH_SHORT).show();
    }
}
