package app.zenvetra.activity;

import android.view.View;

import com.motorola.zenvetra.ui.activities.ReadyForBaseActivity;

import androidx.appcompat.widget.ListPopupWindow;

public final class ShowDialogClickListener implements View.OnClickListener {
    public final ReadyForBaseActivity activity;

    @Override
    public final void onClick(View it) {
        ListPopupWindow dialog = this.activity.dialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    public ShowDialogClickListener(ReadyForBaseActivity activity) {
        this.activity = activity;
    }
}
