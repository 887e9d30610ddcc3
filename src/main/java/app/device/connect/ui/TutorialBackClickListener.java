/*
 * Steps the TutorialFragment back one page and redraws it. From page 0 this gives -1, which
 * refresh shows as the intro screen instead of the pager.
 */
package app.device.connect.ui;

import android.view.View;

public final class TutorialBackClickListener implements View.OnClickListener {
    public final TutorialFragment fragment;

    public TutorialBackClickListener(TutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        TutorialFragment fragment = this.fragment;
        fragment.currentPage--;
        fragment.refresh();
    }
}
