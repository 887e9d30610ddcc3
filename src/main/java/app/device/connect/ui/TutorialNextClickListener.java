/*
 * Advances the TutorialFragment one page and redraws it, or ends the tutorial through the listener
 * when the current page is 3.
 */
package app.device.connect.ui;

import android.view.View;

public final class TutorialNextClickListener implements View.OnClickListener {
    public final TutorialFragment fragment;

    public TutorialNextClickListener(TutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        TutorialFragment fragment = this.fragment;
        int i = fragment.currentPage;
        if (i == 3) {
            fragment.listener.onFinish();
            return;
        }
        // From the intro state -1 this moves to page 0, so refresh switches to the pager.
        fragment.currentPage = i + 1;
        fragment.refresh();
    }
}
