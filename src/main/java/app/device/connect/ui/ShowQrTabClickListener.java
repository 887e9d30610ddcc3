/*
 * Switches the ServicePairedFragment to its QR tab. It records page index 1, schedules message 100
 * on the refresh handler and asks for a new QR code at once.
 */
package app.device.connect.ui;

import android.view.View;

public final class ShowQrTabClickListener implements View.OnClickListener {
    public final ServicePairedFragment fragment;

    public ShowQrTabClickListener(ServicePairedFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        ServicePairedFragment fragment = this.fragment;
        fragment.binding.deviceTab.setSelected(false);
        fragment.binding.qrTab.setSelected(true);
        fragment.binding.inputLayout.setVisibility(View.GONE);
        fragment.binding.card.setVisibility(View.VISIBLE);
        fragment.viewModel.pageIndex = 1;
        // Removing before sending keeps at most one pending message 100, so repeated taps restart
        // the 60000 ms (one minute) delay instead of stacking messages.
        fragment.refreshHandler.removeMessages(100);
        fragment.refreshHandler.sendEmptyMessageDelayed(100, 60000);
        fragment.refreshQrCode();
    }
}
