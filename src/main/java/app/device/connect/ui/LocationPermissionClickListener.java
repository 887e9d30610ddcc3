/*
 * Click handler that asks the host activity to request the location permissions listed in
 * PermissionSwitchHelper with request code 100, which the activity's permission-result callback
 * receives.
 */
package app.device.connect.ui;

import android.view.View;

import app.zenvetra.PermissionSwitchHelper;

public final class LocationPermissionClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public LocationPermissionClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    public final void onClick(View view) {
        this.fragment.getActivity().requestPermissions(PermissionSwitchHelper.locationPermissions, 100);
    }
}
