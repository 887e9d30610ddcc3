/*
 * Click handler that opens the system location-source settings screen from the MainFragment,
 * adding the new-task flag to the intent.
 */
package app.device.connect.ui;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class LocationSettingsClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public LocationSettingsClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }

    public final void onClick(View view) {
        // A null fragment throws NullPointerException here, before any intent is built.
        Objects.requireNonNull(this.fragment);
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.fragment.startActivity(intent);
    }
}
