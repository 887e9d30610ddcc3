/*
 * Closes the activity it was built with whenever the view it is set on is clicked.
 */
package app.zenvetra.activity;

import android.view.View;

import com.motorola.zenvetra.ui.activities.ReadyForBaseActivity;

public final class FinishClickListener implements View.OnClickListener {
    public final ReadyForBaseActivity activity;

    @Override
    public final void onClick(View it) {
        this.activity.finish();
    }

    public FinishClickListener(ReadyForBaseActivity activity) {
        this.activity = activity;
    }
}
