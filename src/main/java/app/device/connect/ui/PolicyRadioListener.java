/*
 * Turns a visibility-policy radio choice into a saved policy and a restart of advertising. The
 * always option stores and applies 2, and the unlocked option stores and applies 3. Any other
 * checked id, such as -1 when the group is cleared, is ignored.
 */
package app.device.connect.ui;

import android.widget.RadioGroup;

import com.motorola.zenvetra.R;

import java.util.Objects;

import app.ble.broadcast.DeviceNameUtils;
import app.util.AppLog;
import app.util.CommonUtils;

public final class PolicyRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final ReadyForSettingsFragment settingsFragment;

    public PolicyRadioListener(ReadyForSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        ReadyForSettingsFragment readyForSettingsFragment = this.settingsFragment;
        Objects.requireNonNull(readyForSettingsFragment);
        if (i == R.id.visibility_option_always) {
            AppLog.debug("ReadyForSettingsFragment", "policy change to advertise always");
            // The policy is saved before advertising restarts, so DeviceVisibilityListener reads
            // this same value when the switch is turned back on.
            CommonUtils.setDeviceVisiblePolicy(readyForSettingsFragment.getActivity(), 2);
            DeviceNameUtils.startReadyForAdvertise(readyForSettingsFragment.getActivity().getApplicationContext(), 2);
        } else if (i == R.id.visibility_option_unlocked) {
            AppLog.debug("ReadyForSettingsFragment", "policy change to advertise unlocked");
            CommonUtils.setDeviceVisiblePolicy(readyForSettingsFragment.getActivity(), 3);
            DeviceNameUtils.startReadyForAdvertise(readyForSettingsFragment.getActivity().getApplicationContext(), 3);
        }
    }
}
