/*
 * Turns a tap on a paired device's delete control into a confirmation dialog. The device name goes
 * into the dialog arguments under "device_name". A DeleteDeviceConfirmListener built from the
 * owning MainFragment and the device is attached, and the dialog is then shown on the fragment's
 * parent manager.
 */
package app.device.connect.ui;

import android.os.Bundle;
import android.view.View;

import app.db.PairedDevice;

public final class PairedDeleteClickListener implements View.OnClickListener {
    public final ItemAdapter adapter;
    public final int position;
    public final Object item;

    @Override
    public final void onClick(View it) {
        // adapter.listener must be a DeviceSelectCallback and item a PairedDevice, or these casts
        // throw ClassCastException.
        MainFragment fragment = ((DeviceSelectCallback) this.adapter.listener).fragment;
        PairedDevice device = (PairedDevice) this.item;
        String name = device.deviceName;
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device_name", name);
        dialog.setArguments(bundle);
        // The listener is set before show, so it is in place before the user can answer the
        // dialog.
        dialog.listener = new DeleteDeviceConfirmListener(fragment, device);
        dialog.show(fragment.getParentFragmentManager(), "PairedDeleteConfirmDialog");
    }

    public PairedDeleteClickListener(ItemAdapter adapter, int position, Object item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }
}
