/*
 * Passes the held fragment's current activity to CommonUtils.openOverlaySettings on each click;
 * the activity is read at click time, not when the listener is built.
 */
package app.device.connect.ui;

import android.view.View;

import app.util.CommonUtils;

public final class OverlaySettingsClickListener implements View.OnClickListener {

    public final OverlayPermissionFragment fragment;

    public OverlaySettingsClickListener(OverlayPermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        CommonUtils.openOverlaySettings(fragment.getActivity());
    }
}
