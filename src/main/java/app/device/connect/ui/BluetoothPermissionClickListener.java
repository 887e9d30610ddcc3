/*
 * Click handler that asks the user, through the given MainFragment's activity, for
 * PermissionSwitchHelper's runtime Bluetooth permissions.
 */
package app.device.connect.ui;

import android.view.View;

import app.zenvetra.PermissionSwitchHelper;

public final class BluetoothPermissionClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public BluetoothPermissionClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    /**
     * The fragment must be attached when clicked, since getActivity() is dereferenced directly.
     */
    public final void onClick(View view) {
        // Request code 100 is shared by all permission requests here, so results cannot be told
        // apart by code.
        this.fragment.getActivity().requestPermissions(PermissionSwitchHelper.runtimeBluetoothPermissions, 100);
    }
}
