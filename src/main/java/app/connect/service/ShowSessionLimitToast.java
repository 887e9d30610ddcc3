/*
 * Shows a short toast with clipboard_text_limit formatted with 100000; like any Toast, it must run
 * on a thread with a Looper.
 */
package app.connect.service;

import android.widget.Toast;

import com.motorola.zenvetra.R;

public final class ShowSessionLimitToast implements Runnable {
    public final RemoteClipboardManager helper;

    public ShowSessionLimitToast(RemoteClipboardManager helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        String message = helper.appContext.getString(R.string.clipboard_text_limit, 100000);
        Toast.makeText(this.helper.appContext, message,
                Toast.LENGTH_SHORT).show();
    }
}
