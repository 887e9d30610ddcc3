/*
 * Click handler on the paired-service screen that hands the ServicePairedFragment's activity to
 * CommonUtils.openOverlaySettings; the activity is read from the fragment at click time, not
 * stored when the listener is built.
 */
package app.device.connect.ui;

import android.view.View;

import app.util.CommonUtils;

public final class PairedOverlaySettingsClickListener implements View.OnClickListener {
    public final ServicePairedFragment fragment;

    public PairedOverlaySettingsClickListener(ServicePairedFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        // Opens the overlay settings screen for the fragment's activity.
        CommonUtils.openOverlaySettings(this.fragment.getActivity());
    }
}
