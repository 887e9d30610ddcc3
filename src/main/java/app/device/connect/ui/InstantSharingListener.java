/*
 * Logs the instant-sharing switch state and passes it to RemoteClipboardManager.setSharingEnabled
 * with the fragment's activity. Unlike the other switch listeners, it writes no preferences
 * itself.
 */
package app.device.connect.ui;

import android.widget.CompoundButton;

import java.util.Objects;

import app.connect.service.RemoteClipboardManager;
import app.util.AppLog;

public final class InstantSharingListener implements CompoundButton.OnCheckedChangeListener {
    public final ReadyForSettingsFragment settingsFragment;

    public InstantSharingListener(ReadyForSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        ReadyForSettingsFragment readyForSettingsFragment = this.settingsFragment;
        // Fails with NullPointerException if no fragment was given, before anything is logged.
        Objects.requireNonNull(readyForSettingsFragment);
        AppLog.debug("ReadyForSettingsFragment", "enable instantSharing:" + z);
        RemoteClipboardManager.setSharingEnabled(readyForSettingsFragment.getActivity(), z);
    }
}
