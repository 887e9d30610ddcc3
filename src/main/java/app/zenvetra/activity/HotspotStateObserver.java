package app.zenvetra.activity;

import app.common.text.util.StringUtils;
import app.core.assist.service.WifiConfigStore;
import app.util.AppLog;

import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;

import support.lifecycle.StateObserver;

public final class HotspotStateObserver implements StateObserver {
    public final ReadyForServiceActivity activity;

    @Override
    public final void onChanged(Object it) {
        ReadyForServiceActivity activity = this.activity;
        if (WifiConfigStore.getInstance(activity).state == WifiConfigStore.ConnectState.CONNECTED) {
            AppLog.debug("R4ServiceActivity",
                    StringUtils.newBuilder("hotspot connected show:").append(activity.visible).toString());
            activity.addService(13, null);
        } else {
            AppLog.debug("R4ServiceActivity",
                    StringUtils.newBuilder("hotspot not connected show:").append(activity.visible).toString());
            activity.removeService(13, null);
        }
    }

    public HotspotStateObserver(ReadyForServiceActivity activity) {
        this.activity = activity;
    }
}
