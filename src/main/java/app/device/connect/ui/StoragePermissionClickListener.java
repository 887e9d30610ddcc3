/*
 * Click handler asking the host activity for PermissionSwitchHelper.storageOrMediaPermissions; the
 * answer reaches the activity's onRequestPermissionsResult, where only the permission names
 * separate it from the notification request.
 */
package app.device.connect.ui;

import android.view.View;

import app.zenvetra.PermissionSwitchHelper;

public final class StoragePermissionClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public StoragePermissionClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    public final void onClick(View view) {
        // Uses the shared request code 100 for the storage permission request.
        this.fragment.getActivity().requestPermissions(PermissionSwitchHelper.storageOrMediaPermissions, 100);
    }
}
