/*
 * Observer that turns each RdpServiceHelper.ResolutionInfo into two status lines on the connected
 * screen: a resolution text formatted from resolutionX and resolutionY, and a quality label. Both
 * land in the timer text views of two icon widgets in the fragment's binding.
 */
package app.device.connect.ui;

import androidx.lifecycle.Observer;

import app.connect.service.RdpServiceHelper;

import com.motorola.zenvetra.R;

public final class ResolutionObserver implements Observer<RdpServiceHelper.ResolutionInfo> {

    public final ServiceConnectedFragment fragment;

    public ResolutionObserver(ServiceConnectedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(RdpServiceHelper.ResolutionInfo t) {
        // Quality 2 shows good and 1 shows tolerable. Any other value keeps the generic status
        // text. The resolution goes in the second icon and the status in the first.
        String detail = fragment.getString(R.string.connected_resolution_detail, t.resolutionX, t.resolutionY);
        fragment.binding.resolutionIcon.binding.timer.setText(detail);
        // The generic detail string is the default, so a quality of 0 or 3 keeps it; for example
        // quality 2 at 1920 by 1080 shows the good label beside the detail built from 1920 and
        // 1080.
        String statusStr = fragment.getString(R.string.connected_status_detail);
        if (t.quality == 2) {
            statusStr =  fragment.getString(R.string.connected_status_good);
        } else if (t.quality == 1) {
            statusStr = fragment.getString(R.string.connected_status_tolerable);
        }
        fragment.binding.qualityIcon.binding.timer.setText(statusStr);
    }
}
