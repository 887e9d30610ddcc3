/*
 * Click handler that forwards a tap to the owning MainFragment's openService with the code 2,
 * keeping no state beyond the fragment passed to its constructor.
 */
package app.device.connect.ui;

import android.view.View;

public final class OpenFloatToolClickListener implements View.OnClickListener {
    public final MainFragment fragment;

    public OpenFloatToolClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        // Passes 2 to openService; the other listeners pass 1 and 13.
        this.fragment.openService(2);
    }
}
