/*
 * Updates the main fragment's hotspot item each time the observed hotspot state changes. The
 * passed value is cast to ConnectState but only logged. The branch reads the current state from
 * the HotspotServiceHelper singleton instead. When connected, the item shows the device name, is
 * selected and shows its connected icon. Otherwise all three are reset.
 */
package app.device.connect.ui;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import app.connect.service.HotspotServiceHelper;
import app.connect.service.HotspotServiceHelper.ConnectState;
import app.util.AppLog;

import com.motorola.bleservice.device.discovery.ReadyForDevice;

public final class HotspotStateObserver implements Observer<Object> {
    public final MainFragment fragment;

    @Override
    public final void onChanged(Object state) {
        MainFragment fragment = this.fragment;
        ConnectState connectState = (ConnectState)state;
        AppLog.debug("ReadyForMainFragment", "hotspot state:" + connectState);
        // The check reads the helper's stored state, not the observed value, so both must agree
        // for the log line to match what is shown.
        if(HotspotServiceHelper.getInstance(fragment.getActivity()).connectState == ConnectState.CONNECTED) {
            ReadyForDevice device = HotspotServiceHelper.getInstance(fragment.getActivity()).connectedDevice;
            AppLog.debug("ReadyForMainFragment", "proxy connected deviceBean:" + device);
            if(device != null && !TextUtils.isEmpty(device.getDeviceName())) {
                fragment.binding.hotspotItem.setTitle(device.getDeviceName());
            }
            else {
                // With a null device or empty name, the title is not set; the item's first text is
                // cleared directly.
                fragment.binding.hotspotItem.binding.firstText.setText("");
            }

            fragment.binding.hotspotItem.setSelected(true);
            fragment.binding.hotspotItem.setConnectedIconVisibility(true);
        }
        else {
            // Not connected: the title comes back from a string resource, and selection and the
            // connected icon are cleared.
            fragment.binding.hotspotItem.setTitle(fragment.getString(2131820674));
            fragment.binding.hotspotItem.setSelected(false);
            fragment.binding.hotspotItem.setConnectedIconVisibility(false);
        }
    }

    public HotspotStateObserver(MainFragment fragment) {
        this.fragment = fragment;
    }
}
