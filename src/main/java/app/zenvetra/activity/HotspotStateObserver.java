/*
 * Keeps the activity's service list in step with the hotspot link. The emitted value is ignored,
 * and the current connectState is read from the HotspotServiceHelper singleton on each emission.
 */
package app.zenvetra.activity;

import app.common.text.util.StringUtils;
import app.connect.service.HotspotServiceHelper;
import app.util.AppLog;

import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;

import androidx.lifecycle.Observer;

public final class HotspotStateObserver implements Observer<Object> {
    public final ReadyForServiceActivity activity;

    @Override
    public final void onChanged(Object it) {
        ReadyForServiceActivity activity = this.activity;
        // CONNECTED adds service 13, and every other state, transitional ones included, removes
        // it. isConnected is only logged.
        if (HotspotServiceHelper.getInstance(activity).connectState == HotspotServiceHelper.ConnectState.CONNECTED) {
            AppLog.debug("R4ServiceActivity",
                    StringUtils.newBuilder("hotspot connected show:").append(activity.isConnected).toString());
            activity.addService(13, null);
        } else {
            AppLog.debug("R4ServiceActivity",
                    StringUtils.newBuilder("hotspot not connected show:").append(activity.isConnected).toString());
            activity.removeService(13, null);
        }
    }

    public HotspotStateObserver(ReadyForServiceActivity activity) {
        this.activity = activity;
    }
}
