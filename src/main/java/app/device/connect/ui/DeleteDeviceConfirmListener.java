/*
 * Listener object for a delete confirmation dialog that carries which MainFragment and which
 * PairedDevice the answer applies to; both are final and set once.
 */
package app.device.connect.ui;

import app.db.PairedDevice;

/**
 * Holds the fragment and paired device the confirm dialog result refers to.
 */
public final class DeleteDeviceConfirmListener implements ConfirmDialogFragment.ConfirmDialogListener {
    public final MainFragment mainFragment;

    public final PairedDevice pairedDevice;

    public DeleteDeviceConfirmListener(MainFragment mainFragment, PairedDevice pairedDevice) {
        this.mainFragment = mainFragment;
        this.pairedDevice = pairedDevice;
    }
}
