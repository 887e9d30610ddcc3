/*
 * Routes GATT responses from the extra hotspot service into the hotspot helper's connection flow;
 * other device events fall to the inherited no-op defaults. Only a parsed payload with command 7,
 * arriving while the helper scans for the hotspot's Wi-Fi, has an effect: it ends the scan, moves
 * the helper to CONNECTING_QR_CODE, records the device as pending and starts joining with the
 * helper's current SSID and passphrase.
 */
package app.connect.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.bean.GattData;
import com.motorola.zenvetra.connectivity.bean.HotspotData;

import app.connectivity.NoOpDeviceListener;
import app.util.AppLog;

public class ExtraServiceCallback extends NoOpDeviceListener {

    public final HotspotServiceHelper helper;

    public ExtraServiceCallback(HotspotServiceHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onGattResponse(DeviceBean deviceBean, int requestCode, int errorCode, String msg) {
        AppLog.debug("HotspotServiceHelper", "msg = " + msg + ", device = " + deviceBean);
        if (deviceBean.getServiceId() != 996) {
            AppLog.debug("HotspotServiceHelper",
                    "not SERVICE_ID_HOTSPOT_EXTRA");
            return;
        }
        Gson gson = new Gson();
        GattData<HotspotData> gattData = gson.fromJson(msg,
                new TypeToken<GattData<HotspotData>>() {
                }.getType());
        if (gattData == null || gattData.getData() == null) {
            AppLog.debug("HotspotServiceHelper", "onGattResponse, null data");
            return;
        }
        if (gattData.getData().getCmd() == 7) {
            // Command 7 is acted on only mid-scan; in any other state it is dropped, so a late
            // response cannot restart an attempt that has finished or failed.
            if (helper.connectState != HotspotServiceHelper.ConnectState.CONNECTING_SCAN_WIFI) {
                AppLog.debug("HotspotServiceHelper",
                        "not in scan wifi state, mConnectState=" + helper.connectState);
                return;
            }
            helper.stopConnecting();
            helper.setConnectState(HotspotServiceHelper.ConnectState.CONNECTING_QR_CODE);
            helper.pendingDevice = deviceBean;
            HotspotServiceHelper.connectToHotspot(helper);
        }
    }
}
