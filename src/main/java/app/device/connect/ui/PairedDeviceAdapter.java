/*
 * Lists paired devices and marks each one as connected or disconnected. updateDevices turns
 * incoming ids into the connected-id list, mapping each through BleBroadcastHelper against the
 * current items. The view holder checks each device's deviceId and nonceDeviceId against that list
 * to pick which layout to show and where to write the name.
 */
package app.device.connect.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.motorola.zenvetra.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ble.broadcast.BleBroadcastHelper;
import app.db.PairedDevice;
import app.util.AppLog;

public class PairedDeviceAdapter extends ItemAdapter<PairedDevice, PairedDeviceAdapter.PairedDeviceViewHolder> {
    /**
     * Connected ids as last set by updateDevices. bindItem only tests membership, so order and
     * duplicates do not change the result.
     */
    public ArrayList<String> deviceIds = new ArrayList<>();

    public PairedDeviceAdapter(Context context) {
        super(context);
    }

    /**
     * A null list changes nothing, but an empty list clears every id. Empty ids are skipped, and
     * duplicates are kept. refresh decides whether the list is redrawn.
     */
    public void updateDevices(ArrayList<String> arrayList, boolean refresh) {
        if (arrayList != null) {
            this.deviceIds.clear();
            Iterator<String> it = arrayList.iterator();
            String next;
            while (it.hasNext()) {
                next = it.next();
                if (!TextUtils.isEmpty(next)) {
                    List<PairedDevice> list = this.items;
                    // With no items there is nothing to map against, so the incoming id itself is
                    // stored. The same happens when the lookup finds nothing.
                    String clientDeviceId = list != null ? BleBroadcastHelper.getClientDeviceId(next, list) : "";
                    AppLog.debug("PairedDeviceAdapter", new StringBuilder("realId:").append(!TextUtils.isEmpty(clientDeviceId) ? clientDeviceId : "").toString());
                    this.deviceIds.add(!TextUtils.isEmpty(clientDeviceId) ? clientDeviceId : next);
                }
            }
            if (refresh) {
                notifyDataSetChanged();
            }
        }
    }

    public class PairedDeviceViewHolder extends ItemAdapter.ItemViewHolder<PairedDevice> {
        public PairedDeviceViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindItem(PairedDevice pairedDevice, int i) {
            boolean connected = true;
            // A device counts as connected if either its deviceId or its nonceDeviceId is in the
            // list.
            if (!PairedDeviceAdapter.this.deviceIds.contains(pairedDevice.deviceId) && !PairedDeviceAdapter.this.deviceIds.contains(pairedDevice.nonceDeviceId)) {
                connected = false;
            }
            if (!connected) {
                // A disconnected row hides the connected layout and writes the name into the
                // disconnected view instead.
                setViewVisible(R.id.layout_paired_device_disconnect, false);
                setViewVisible(R.id.view_paired_disconnected_device, true);
                ((TextView) findView(R.id.view_paired_disconnected_device)).setText(pairedDevice.deviceName);
            } else {
                setViewVisible(R.id.layout_paired_device_disconnect, true);
                setViewVisible(R.id.view_paired_disconnected_device, false);
                ((TextView) findView(R.id.view_paired_connected_device)).setText(pairedDevice.deviceName);
            }
        }
    }
}
