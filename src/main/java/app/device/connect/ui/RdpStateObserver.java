/*
 * LiveData observer that repaints the remote-desktop entry on the main screen whenever its source
 * emits. It ignores the emitted value and reads connectState and device from the RdpServiceHelper
 * instance for the fragment's activity, so the entry follows the helper's current state rather
 * than the event payload. The fragment's binding must exist when the observer fires.
 */
package app.device.connect.ui;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import app.connect.service.RdpServiceHelper;
import app.util.AppLog;

import com.motorola.bleservice.device.discovery.ReadyForDevice;

public final class RdpStateObserver implements Observer<Object> {
    public final MainFragment fragment;

    public RdpStateObserver(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    /**
     * CONNECTED shows the device name and the connected state; IDLE restores the default title;
     * any other state leaves the entry unchanged.
     */
    @Override
    public final void onChanged(Object paramObject) {
        MainFragment mainFragment = this.fragment;
        // connectState is read afresh for each branch test, so the two checks see whatever the
        // helper holds at that moment.
        if (RdpServiceHelper.getInstance(mainFragment.getActivity()).connectState == RdpServiceHelper.ConnectState.CONNECTED) {
            ReadyForDevice readyForDevice = RdpServiceHelper.getInstance(mainFragment.getActivity()).device;
            AppLog.debug("ReadyForMainFragment", "rdp connected deviceBean:" + readyForDevice);
            // With no device or an empty name, the title is cleared to an empty string.
            if (readyForDevice != null && !TextUtils.isEmpty(readyForDevice.getDeviceName())) {
                mainFragment.binding.rdpEntry.setTitle(readyForDevice.getDeviceName());
            } else {
                mainFragment.binding.rdpEntry.binding.firstText.setText("");
            }
            // Selection and the connected icon are set whether or not a name was found, so a
            // nameless connected device still shows as connected.
            mainFragment.binding.rdpEntry.setSelected(true);
            mainFragment.binding.rdpEntry.setConnectedIconVisibility(true);
        } else if (RdpServiceHelper.getInstance(mainFragment.getActivity()).connectState == RdpServiceHelper.ConnectState.IDLE) {
            // The idle title comes from a string resource of the fragment, not from the device,
            // and selection and the icon are both switched off.
            mainFragment.binding.rdpEntry.setTitle(mainFragment.getString(2131820674));
            mainFragment.binding.rdpEntry.setSelected(false);
            mainFragment.binding.rdpEntry.setConnectedIconVisibility(false);
        }
    }
}
