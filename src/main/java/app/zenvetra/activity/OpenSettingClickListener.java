/*
 * On every click, starts ReadyForSettingActivity from the activity it holds, using an explicit
 * intent that carries no extras.
 */
package app.zenvetra.activity;

import android.content.Intent;
import android.view.View;

import com.motorola.zenvetra.ui.activities.ReadyForBaseActivity;
import com.motorola.zenvetra.ui.activities.ReadyForSettingActivity;

public final class OpenSettingClickListener implements View.OnClickListener {
    public final ReadyForBaseActivity activity;

    @Override
    public final void onClick(View it) {
        this.activity.startActivity(new Intent(this.activity, ReadyForSettingActivity.class));
    }

    public OpenSettingClickListener(ReadyForBaseActivity activity) {
        this.activity = activity;
    }
}
