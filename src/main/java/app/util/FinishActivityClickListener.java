package app.util;

import android.content.DialogInterface;

import com.motorola.zenvetra.files.SendFilesTransferActivity;

public final class FinishActivityClickListener implements DialogInterface.OnClickListener {
    public final WifiSession.Listener activity;

    /**
     * A null listener only dismisses the dialog. Any other listener must be a
     * SendFilesTransferActivity.SessionListener, or the cast throws.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity != null) {
            SendFilesTransferActivity sendActivity =
                    ((SendFilesTransferActivity.SessionListener) activity).this$0;
            sendActivity.finish();
        }
        dialog.dismiss();
    }

    public FinishActivityClickListener(WifiSession.Listener activity) {
        this.activity = activity;
    }
}
