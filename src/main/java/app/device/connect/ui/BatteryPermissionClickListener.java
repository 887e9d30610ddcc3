package app.device.connect.ui;

import android.view.View;

import app.zenvetra.PermissionSwitchHelper;

public final class BatteryPermissionClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public BatteryPermissionClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    public final void onClick(View view) {
        // Uses the shared request code 100 for the battery permission request.
        this.fragment.getActivity().requestPermissions(PermissionSwitchHelper.storageOrMediaPermissions, 100);
    }
}
