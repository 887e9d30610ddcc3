/*
 * Settings button of the send-files screen: it starts ReadyForSettingActivity with an explicit
 * intent. It does not finish the send activity, so pressing back from settings returns to it.
 */
package app.filesend.ui;

import android.content.Intent;
import android.view.View;

import com.motorola.zenvetra.files.SendFilesTransferActivity;
import com.motorola.zenvetra.ui.activities.ReadyForSettingActivity;

public final class SendFilesSettingsClickListener implements View.OnClickListener {
    public final SendFilesTransferActivity activity;
    @Override
    public final void onClick(View v) {
        Intent intentSetting = new Intent(activity, ReadyForSettingActivity.class);
        activity.startActivity(intentSetting);
    }

    public SendFilesSettingsClickListener(SendFilesTransferActivity activity) {
        this.activity = activity;
    }
}
