/*
 * UI-thread task that redraws the QR bitmap on the ServicePairedFragment and then queues a
 * HotspotQrConnectTask on the hotspot helper's executor.
 */
package app.device.connect.ui;

import app.connect.service.HotspotQrConnectTask;
import app.connect.service.HotspotServiceHelper;

public final class ReconnectRunnable implements Runnable {
    public final ServicePairedFragment fragment;

    public ReconnectRunnable(ServicePairedFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ServicePairedFragment fragment = this.fragment;
        fragment.updateQrBitmap();
        HotspotServiceHelper helper = HotspotServiceHelper.getInstance(fragment.getActivity());
        // Holding the helper's monitor orders this submission against any other block synchronized
        // on the same helper instance.
        synchronized (helper) {
            helper.mExecutor.execute(new HotspotQrConnectTask(helper));
        }
    }
}
