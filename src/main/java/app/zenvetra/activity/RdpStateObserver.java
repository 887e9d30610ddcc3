/*
 * Keeps the activity's service list in step with the RDP link. On each emission it reads
 * connectState from the RdpServiceHelper singleton and ignores the emitted value itself.
 */
package app.zenvetra.activity;

import app.common.text.util.StringUtils;
import app.connect.service.RdpServiceHelper;
import app.util.AppLog;

import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;

import androidx.lifecycle.Observer;

public final class RdpStateObserver implements Observer<Object> {
    public final ReadyForServiceActivity activity;

    @Override
    public final void onChanged(Object it) {
        ReadyForServiceActivity activity = this.activity;
        // Unlike the hotspot observer, only two states act here: CONNECTED adds service 1 and IDLE
        // removes it. Any other state leaves the list unchanged, so the service stays shown
        // through intermediate states.
        if (RdpServiceHelper.getInstance(activity).connectState == RdpServiceHelper.ConnectState.CONNECTED) {
            AppLog.debug("R4ServiceActivity",
                    StringUtils.newBuilder("rdp connected show:").append(activity.isConnected).toString());
            activity.addService(1, null);
        } else if (RdpServiceHelper.getInstance(activity).connectState == RdpServiceHelper.ConnectState.IDLE) {
            AppLog.debug("R4ServiceActivity",
                    StringUtils.newBuilder("rdp disconnected connected show:").append(activity.isConnected).toString());
            activity.removeService(1, null);
        }
    }

    public RdpStateObserver(ReadyForServiceActivity activity) {
        this.activity = activity;
    }
}
