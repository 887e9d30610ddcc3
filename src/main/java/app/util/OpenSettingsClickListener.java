package app.util;

import android.content.DialogInterface;

public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    public final WifiSession.Listener activity;

    /**
     * Lets the listener open this app's details settings, then dismisses. A null listener only
     * dismisses.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity != null) {
            activity.openSettingsSelected();
        }
        dialog.dismiss();
    }

    public OpenSettingsClickListener(WifiSession.Listener activity) {
        this.activity = activity;
    }
}
