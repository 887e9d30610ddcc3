/*
 * Click handler whose only job is calling the fragment's openService with 1 on a tap; the fragment
 * it holds is final and fixed at construction.
 */
package app.device.connect.ui;

import android.view.View;

public final class OpenRdpServiceClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public OpenRdpServiceClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        // Passes 1 to openService; the other listeners pass 2 and 13.
        this.fragment.openService(1);
    }
}
