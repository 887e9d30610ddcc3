/*
 * Handles the QR payload like ConnectionInfoCallback, storing the fixed prefix plus the
 * RdpAuthSession auth JSON in qrContent. It then posts only updateQrBitmap to the icon view and
 * queues no hotspot connect task.
 */
package app.device.connect.ui;

import android.content.Context;

import org.json.JSONObject;

import app.common.text.util.StringUtils;
import app.util.DeviceIdUtils;
import app.remote.decoder.RdpAuthSession;

public final class ConnectionInfoPostCallback implements DeviceIdUtils.JsonCallback {
    public final ServicePairedFragment fragment;

    public final Context context;

    public ConnectionInfoPostCallback(ServicePairedFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final void onResult(JSONObject jSONObject) {
        ServicePairedFragment servicePairedFragment = this.fragment;
        Context context = this.context;
        // The whole step is skipped without a binding, because the icon view used as the post
        // target is part of that binding.
        if (servicePairedFragment.binding != null) {
            servicePairedFragment.qrContent = StringUtils.newBuilder("motorolardpconnection")
                    .append(RdpAuthSession.getInstance().buildAuthJson(context, jSONObject)).toString();
            // qrContent is assigned before the post, so the new value is already in place when the
            // posted redraw runs on the UI thread.
            servicePairedFragment.binding.icon.post(() -> servicePairedFragment.updateQrBitmap());
        }
    }
}
