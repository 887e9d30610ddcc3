package app.util;

import android.content.DialogInterface;

public final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    public final WifiSession.Listener activity;

    /**
     * Lets the listener close its screen, then dismisses. A null listener only dismisses the
     * dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity != null) {
            activity.dismissSelected();
        }
        dialog.dismiss();
    }

    public FinishActivityClickListener(WifiSession.Listener activity) {
        this.activity = activity;
    }
}
