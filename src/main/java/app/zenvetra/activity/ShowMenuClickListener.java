/*
 * Opens the activity's menu popup on a click. The popup is read at click time, so one created
 * after this listener was attached is still shown, and a null popup makes the click do nothing.
 */
package app.zenvetra.activity;

import android.view.View;

import com.motorola.zenvetra.ui.activities.ReadyForBaseActivity;

import androidx.appcompat.widget.ListPopupWindow;

public final class ShowMenuClickListener implements View.OnClickListener {
    public final ReadyForBaseActivity activity;

    @Override
    public final void onClick(View it) {
        ListPopupWindow menuPopup = this.activity.menuPopup;
        if (menuPopup != null) {
            menuPopup.show();
        }
    }

    public ShowMenuClickListener(ReadyForBaseActivity activity) {
        this.activity = activity;
    }
}
