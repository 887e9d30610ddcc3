package app.util;

import android.content.DialogInterface;

import com.motorola.zenvetra.files.SendFilesTransferActivity;

public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    public final WifiSession.Listener activity;

    /**
     * Opens this app's details settings from the outer activity, then dismisses. A null listener
     * only dismisses, and other listener types fail the cast.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity != null) {
            SendFilesTransferActivity sendActivity =
                    ((SendFilesTransferActivity.SessionListener) activity).this$0;
            CommonUtils.openAppDetailsSettings(sendActivity);
        }
        dialog.dismiss();
    }

    public OpenSettingsClickListener(WifiSession.Listener activity) {
        this.activity = activity;
    }
}
