package app.connect.service;

import android.widget.Toast;

/**
 * Same text and duration as ShowSessionLimitToast, formatted with 100000. It needs a looper
 * thread.
 */
public final class ShowSessionLimitWarning implements Runnable {
    public final RemoteClipboardManager helper;

    public ShowSessionLimitWarning(RemoteClipboardManager helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        String message = helper.appContext.getString(2131820582, 100000);
        Toast.makeText(this.helper.appContext, message,
                Toast.LENGTH_SHORT).show();
    }
}
