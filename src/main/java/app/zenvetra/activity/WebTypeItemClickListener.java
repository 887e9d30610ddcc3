/*
 * Handles a pick in the activity's popup menu. position indexes the items list, whose entries must
 * be ReadyForBaseActivity.MenuEntry, and that entry's id is passed to ReadyForWebViewActivity as
 * the "r4_web_type" extra.
 */
package app.zenvetra.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.util.AppLog;

import com.motorola.zenvetra.ui.activities.ReadyForBaseActivity;
import com.motorola.zenvetra.ui.activities.ReadyForWebViewActivity;

import java.util.ArrayList;

import androidx.appcompat.widget.ListPopupWindow;

public final class WebTypeItemClickListener implements AdapterView.OnItemClickListener {
    public final ReadyForBaseActivity activity;
    public final ArrayList items;

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long rowId) {
        ReadyForBaseActivity activity = this.activity;
        int id = ((ReadyForBaseActivity.MenuEntry) this.items.get(position)).id;
        AppLog.debug("ReadyForBaseActivity", "OnItemClick id:" + id);
        Intent intent = new Intent(activity, ReadyForWebViewActivity.class);
        // This is the same key ReadyForWebViewFragment reads from its arguments. There, 1 selects
        // the about page and any other id the privacy policy.
        intent.putExtra("r4_web_type", id);
        activity.startActivity(intent);
        // The popup is closed after the launch. If the field is null, no popup is held and nothing
        // is dismissed.
        ListPopupWindow menuPopup = activity.menuPopup;
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    public WebTypeItemClickListener(ReadyForBaseActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }
}
