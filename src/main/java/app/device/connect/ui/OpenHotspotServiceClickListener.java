/*
 * Click handler that routes a tap to MainFragment.openService with the code 13, so one fragment
 * method serves every entry and this class only picks the code.
 */
package app.device.connect.ui;

import android.view.View;

public final class OpenHotspotServiceClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public OpenHotspotServiceClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        // Passes 13 to openService; the other request-code listeners pass 1 and 2.
        this.fragment.openService(13);
    }
}
