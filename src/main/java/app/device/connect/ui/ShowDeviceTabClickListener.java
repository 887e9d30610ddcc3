/*
 * Switches the ServicePairedFragment to its device tab. It marks the tabs, shows the input layout,
 * hides the QR card, cancels pending message 100 and records page index 0.
 */
package app.device.connect.ui;

import android.view.View;

public final class ShowDeviceTabClickListener implements View.OnClickListener {
    public final ServicePairedFragment fragment;

    public ShowDeviceTabClickListener(ServicePairedFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        ServicePairedFragment fragment = this.fragment;
        fragment.binding.deviceTab.setSelected(true);
        fragment.binding.qrTab.setSelected(false);
        fragment.binding.inputLayout.setVisibility(View.VISIBLE);
        fragment.binding.card.setVisibility(View.GONE);
        // Otherwise the 60000 ms message queued by the QR tab would still be delivered after
        // leaving it.
        fragment.refreshHandler.removeMessages(100);
        fragment.viewModel.pageIndex = 0;
    }
}
