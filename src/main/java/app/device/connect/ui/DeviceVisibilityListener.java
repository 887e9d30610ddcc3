/*
 * Handles the device-visibility switch in the settings fragment. It enables or disables the two
 * visibility-policy radios, stores the switch state in the "readyfor_assist" preferences, then
 * starts or stops the discovery pieces. When on, advertising restarts with the saved visibility
 * policy, the device-id change alarm is scheduled and the mDNS server starts. When off,
 * advertising restarts with policy 4, the alarm is cancelled and the server stops.
 */
package app.device.connect.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import app.ble.broadcast.BleBroadcastHelper;
import app.ble.broadcast.DeviceNameUtils;
import app.mdns.gatt.MdnsManager;
import app.util.AppLog;
import app.util.CommonUtils;

public final class DeviceVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final ReadyForSettingsFragment settingsFragment;

    public DeviceVisibilityListener(ReadyForSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        final ReadyForSettingsFragment readyForSettingsFragment = this.settingsFragment;
        // The radios are enabled exactly when the switch is on.
        readyForSettingsFragment.binding.alwaysRadio.setEnabled(z);
        readyForSettingsFragment.binding.unlockedRadio.setEnabled(z);
        Context activity = readyForSettingsFragment.getActivity();
        SharedPreferences.Editor editor = activity.getSharedPreferences("readyfor_assist", 0).edit();
        editor.putBoolean("device_visible_switch", z);
        editor.commit();
        AppLog.debug("ReadyForSettingsFragment", "enable advertise:" + z);
        if (z) {
            // The saved policy is the value PolicyRadioListener writes through CommonUtils, either
            // 2 or 3.
            DeviceNameUtils.startReadyForAdvertise(readyForSettingsFragment.getActivity().getApplicationContext(), CommonUtils.getDeviceVisiblePolicy(readyForSettingsFragment.getActivity()));
            BleBroadcastHelper.startChangeDeviceIdAlarm(readyForSettingsFragment.getActivity().getApplicationContext());
            MdnsManager.getInstance(readyForSettingsFragment.getActivity()).startServer();
            return;
        }
        DeviceNameUtils.startReadyForAdvertise(readyForSettingsFragment.getActivity().getApplicationContext(), 4);
        BleBroadcastHelper.cancelChangeDeviceIdAlarm(readyForSettingsFragment.getActivity().getApplicationContext());
        MdnsManager.getInstance(readyForSettingsFragment.getActivity()).stopServer();
    }
}
