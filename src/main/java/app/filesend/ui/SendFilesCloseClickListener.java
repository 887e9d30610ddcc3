/*
 * Close button of the send-files screen: it just finishes SendFilesTransferActivity, without
 * touching any transfer state.
 */
package app.filesend.ui;

import android.view.View;

import com.motorola.zenvetra.files.SendFilesTransferActivity;

public final class SendFilesCloseClickListener implements View.OnClickListener {
    public final SendFilesTransferActivity activity;
    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }

    public SendFilesCloseClickListener(SendFilesTransferActivity activity) {
        this.activity = activity;
    }
}
