/*
 * Click handler that starts the system's Bluetooth enable-request activity from the held
 * MainFragment through plain startActivity, so no result comes back to the fragment.
 */
package app.device.connect.ui;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class BluetoothEnableClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public BluetoothEnableClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    public final void onClick(View view) {
        // A null fragment throws NullPointerException here, at click time.
        Objects.requireNonNull(this.fragment);
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        this.fragment.startActivity(intent);
    }
}
