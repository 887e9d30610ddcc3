/*
 * Click handler that opens the system Wi-Fi settings screen from the MainFragment in a new task.
 */
package app.device.connect.ui;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class WifiSettingsClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public WifiSettingsClickListener(MainFragment paramMainFragment) {
        this.fragment = paramMainFragment;
    }


    public final void onClick(View view) {
        Objects.requireNonNull(this.fragment);
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        // setFlags replaces all flags, which here has the same effect as addFlags because the
        // intent is freshly built.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.fragment.startActivity(intent);
    }
}
