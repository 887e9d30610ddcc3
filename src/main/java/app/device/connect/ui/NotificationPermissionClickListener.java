/*
 * Click handler that asks the fragment's host activity for the notification permission set in
 * PermissionSwitchHelper, tagging the request with code 100 so the result callback can match it.
 */
package app.device.connect.ui;

import android.view.View;

import app.zenvetra.PermissionSwitchHelper;

public final class NotificationPermissionClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public NotificationPermissionClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    public final void onClick(View view) {
        this.fragment.getActivity().requestPermissions(PermissionSwitchHelper.notificationPermissions, 100);
    }
}
