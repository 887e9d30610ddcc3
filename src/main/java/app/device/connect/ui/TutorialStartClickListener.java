/*
 * Click handler that restarts the tutorial: it writes currentPage on the TutorialFragment and then
 * calls showPage, which must come after the write so the fragment renders the new page.
 */
package app.device.connect.ui;

import android.view.View;

public final class TutorialStartClickListener implements View.OnClickListener {
    public final TutorialFragment fragment;

    public TutorialStartClickListener(TutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        TutorialFragment fragment = this.fragment;
        // Jumps straight to page 0 of the pager, skipping the intro footer.
        fragment.currentPage = 0;
        fragment.showPage();
    }
}
