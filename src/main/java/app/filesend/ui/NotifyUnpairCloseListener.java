/*
 * Close button of the unpair notice dialog activity: it only finishes that activity, with no state
 * change or callback of its own.
 */
package app.filesend.ui;

import android.view.View;

import com.motorola.zenvetra.files.FileTransferNotifyUnpairDialogActivity;

public final class NotifyUnpairCloseListener implements View.OnClickListener {
    public final FileTransferNotifyUnpairDialogActivity activity;
    @Override
    public final void onClick(View v) {
        activity.finish();
    }

    public NotifyUnpairCloseListener(FileTransferNotifyUnpairDialogActivity activity) {
        this.activity = activity;
    }
}
