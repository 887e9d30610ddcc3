/*
 * LiveData observer that treats each new value as a device list, logs it under the
 * ReadyForMainFragment tag, and passes it to the MainFragment adapter's updateDevices with the
 * flag set to true.
 */
package app.device.connect.ui;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

import app.util.AppLog;

public final class ClipboardObserver implements Observer<Object> {
    public final MainFragment fragment;

    public ClipboardObserver(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    @Override
    public final void onChanged(Object paramObject) {
        MainFragment mainFragment = this.fragment;
        // A value that is not an ArrayList throws ClassCastException here.
        ArrayList arrayList = (ArrayList) paramObject;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("clipBoard changed list:");
        AppLog.debug("ReadyForMainFragment", stringBuilder.append(arrayList).toString());
        mainFragment.adapter.updateDevices(arrayList, true);
    }
}
