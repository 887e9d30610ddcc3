/*
 * Turns remote clipboard sharing on or off to match the switch, each time its checked state
 * changes, using the fragment's activity as context.
 */
package app.device.connect.ui;

import android.widget.CompoundButton;

import app.connect.service.RemoteClipboardManager;

public final class ToggleCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final OverlayPermissionFragment fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        RemoteClipboardManager.setSharingEnabled(this.fragment.getActivity(), isChecked);
    }

    public ToggleCheckedListener(OverlayPermissionFragment fragment) {
        this.fragment = fragment;
    }
}
