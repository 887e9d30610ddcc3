/*
 * Shows a long toast with overlay_permission_missing using the hotspot helper's context; it must
 * run on a Looper thread.
 */
package app.connect.service;

import android.widget.Toast;

import com.motorola.zenvetra.R;

public final class ShowToastTask implements Runnable {
    public final HotspotServiceHelper service;

    public ShowToastTask(HotspotServiceHelper service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Toast.makeText(this.service.mContext, R.string.overlay_permission_missing, Toast.LENGTH_LONG).show();
    }
}
