/*
 * Stores the unpaired file-transfer switch as "file_transfer_switch" in the "sp_file_download"
 * preferences and logs the change. No other state is touched.
 */
package app.device.connect.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.util.AppLog;

public final class FileTransferListener implements CompoundButton.OnCheckedChangeListener {
    public final ReadyForSettingsFragment settingsFragment;

    public FileTransferListener(ReadyForSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        ReadyForSettingsFragment readyForSettingsFragment = this.settingsFragment;
        // Uses the application context where the other listeners use the activity. Both open the
        // same app-wide preferences file for a given name.
        Context applicationContext = readyForSettingsFragment.getActivity().getApplicationContext();
        SharedPreferences.Editor editor = applicationContext.getSharedPreferences("sp_file_download", 0).edit();
        editor.putBoolean("file_transfer_switch", z);
        editor.commit();
        AppLog.debug("ReadyForSettingsFragment", "enable unpaired fileTransfer:" + z);
    }
}
