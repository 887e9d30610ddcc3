/*
 * Shows a cancelable alert dialog whose content is only an inflated layout, with no buttons or
 * listeners attached here.
 */
package app.device.connect.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class InfoDialogFragment  extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2131886347);
        View inflate = View.inflate(getActivity(), 2131558455, null);
        // Back presses and outside touches can dismiss the dialog.
        setCancelable(true);
        builder.setView(inflate);
        return builder.create();
    }

}
