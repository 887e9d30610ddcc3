package app.device.connect.ui;

import android.os.Bundle;
import android.view.View;

import app.db.PairedDevice;

public final class PairedDeleteClickListener implements View.OnClickListener {
    public final ItemAdapter holder;
    public final int position;
    public final Object item;

    @Override
    public final void onClick(View it) {
        // holder.listener must be a DeviceSelectCallback and item a PairedDevice, or these casts
        // throw ClassCastException.
        MainFragment fragment = ((DeviceSelectCallback) this.holder.listener).fragment;
        PairedDevice device = (PairedDevice) this.item;
        String name = device.deviceName;
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        // The name travels in the fragment arguments, while the confirm action is a plain field
        // set on this dialog instance.
        bundle.putString("device_name", name);
        dialog.setArguments(bundle);
        dialog.listener = new DeleteDeviceConfirmListener(fragment, device);
        // Shown on the parent fragment manager of the pairing fragment.
        dialog.show(fragment.getParentFragmentManager(), "PairedDeleteConfirmDialog");
    }

    public PairedDeleteClickListener(ItemAdapter holder, int position, Object item) {
        this.holder = holder;
        this.position = position;
        this.item = item;
    }
}
