package app.zenvetra.activity;

import android.view.View;

import com.motorola.zenvetra.ui.activities.ReadyForBaseActivity;

import support.compat.widget.ListPopup;

public final class ShowDialogClickListener implements View.OnClickListener {
    public final ReadyForBaseActivity activity;

    @Override
    public final void onClick(View it) {
        ListPopup dialog = this.activity.dialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    public ShowDialogClickListener(ReadyForBaseActivity activity) {
        this.activity = activity;
    }
}
