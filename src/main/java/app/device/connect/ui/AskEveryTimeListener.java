/*
 * Saves the state of a compound button as it changes. Each change is logged and written as a
 * boolean under "is_ask_every_every" in the "readyfor_assist" preferences, reached through the
 * settings fragment's activity.
 */
package app.device.connect.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.util.AppLog;

public final class AskEveryTimeListener implements CompoundButton.OnCheckedChangeListener {
    public final ReadyForSettingsFragment settingsFragment;

    public AskEveryTimeListener(ReadyForSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        Context activity = this.settingsFragment.getActivity();
        AppLog.debug("CommonUtils", "changeAskEveryTime askEveryTime:" + z);
        SharedPreferences.Editor editor = activity.getSharedPreferences("readyfor_assist", 0).edit();
        editor.putBoolean("is_ask_every_every", z);
        // commit writes synchronously, so the value is stored before the callback returns.
        editor.commit();
    }
}
