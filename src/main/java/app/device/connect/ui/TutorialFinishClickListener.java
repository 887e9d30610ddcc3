package app.device.connect.ui;

import android.view.View;

public final class TutorialFinishClickListener implements View.OnClickListener {
    public final TutorialFragment fragment;

    public TutorialFinishClickListener(TutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        // Finishes the tutorial from any page, without stepping through the rest; skipped when the
        // host activity is no TutorialListener.
        if (this.fragment.listener != null) this.fragment.listener.onFinish();
    }
}
