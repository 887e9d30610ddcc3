/*
 * Shows a short toast of clipboard_text_limit formatted with 100000, using the clipboard manager's
 * app context; it must run on a Looper thread.
 */
package app.connect.service;

import android.widget.Toast;

import com.motorola.zenvetra.R;

public final class ShowSessionLimitWarning implements Runnable {
    public final RemoteClipboardManager helper;

    public ShowSessionLimitWarning(RemoteClipboardManager helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        String message = helper.appContext.getString(R.string.clipboard_text_limit, 100000);
        Toast.makeText(this.helper.appContext, message,
                Toast.LENGTH_SHORT).show();
    }
}
