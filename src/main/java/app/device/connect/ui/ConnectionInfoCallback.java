/*
 * Receives connection JSON and, while the ServicePairedFragment still has a binding, stores a QR
 * payload in qrContent: a fixed prefix followed by the auth JSON that the RdpAuthSession singleton
 * builds. It then posts a ReconnectRunnable to the icon view, so the QR redraw and the hotspot
 * connect task run on the UI thread.
 */
package app.device.connect.ui;

import android.content.Context;

import org.json.JSONObject;

import app.common.text.util.StringUtils;
import app.util.DeviceIdUtils;
import app.remote.decoder.RdpAuthSession;

public final class ConnectionInfoCallback implements DeviceIdUtils.JsonCallback {
    public final ServicePairedFragment fragment;

    public final Context context;

    public ConnectionInfoCallback(ServicePairedFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final void onResult(JSONObject jSONObject) {
        ServicePairedFragment fragment = this.fragment;
        Context context = this.context;
        // Without a binding the result is dropped: qrContent keeps its old value and nothing is
        // posted.
        if (fragment.binding != null) {
            fragment.qrContent = StringUtils.newBuilder("motorolardpconnection")
                    .append(RdpAuthSession.getInstance().buildAuthJson(context, jSONObject)).toString();
            fragment.binding.icon.post(new ReconnectRunnable(fragment));
        }
    }
}
