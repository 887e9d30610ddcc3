package app.device.connect.ui;

import android.view.View;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

import app.db.PairedDevice;
import app.connect.service.RemoteClipboardManager;
import app.util.AppLog;

public final class PairedDeviceObserver implements Observer<List<PairedDevice>> {

    public final MainFragment fragment;

    public PairedDeviceObserver(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(List<PairedDevice> pairedDevices) {
        AppLog.debug("ReadyForMainFragment", "observe paired device:" + pairedDevices);
        // A null or empty list shows the empty view.
        if ((pairedDevices == null) || (pairedDevices.size() == 0)) {
            fragment.binding.emptyView.setVisibility(View.VISIBLE);
        } else {
            fragment.binding.emptyView.setVisibility(View.GONE);
        }
        PairedDeviceAdapter adapter = fragment.adapter;
        List<PairedDevice> devices = adapter.items;
        // The adapter's existing list is reused and its contents replaced (emptied for a null
        // list). If it has none, the adapter takes the observed list itself.
        if (devices != null) {
            devices.clear();
            if (pairedDevices != null) adapter.items.addAll(pairedDevices);
        } else {
            adapter.items = pairedDevices;
        }
        // append the clipboard-sharing devices after the paired ones
        ArrayList extraList = new ArrayList<>();
        // Clipboard sharing devices are copied into a new list, so the adapter gets its own list
        // rather than the manager's.
        extraList.addAll(RemoteClipboardManager.getInstance(adapter.context).deviceIds);
        AppLog.debug("PairedDeviceAdapter", "appendExtraData CB list:" + extraList);
        adapter.updateDevices(extraList, false);
        // A full refresh follows because both the paired and the extra devices may have changed.
        adapter.notifyDataSetChanged();
    }
}
