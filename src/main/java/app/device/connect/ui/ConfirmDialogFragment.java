/*
 * Builds an alert dialog with a custom view. Its text comes from a string resource, and two of its
 * views get click listeners wrapped around this fragment: a DeleteKeyClickListener and a
 * DismissClickListener.
 */
package app.device.connect.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    /**
     * Not assigned in this class; ConfirmDialogListener declares no methods, so the field only
     * holds a reference.
     */
    public ConfirmDialogListener listener;

    public interface ConfirmDialogListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.getString("device_name");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2131886310);
        View inflate = View.inflate(getActivity(), 2131558454, null);
        builder.setView(inflate);
        TextView textView = (TextView) inflate.findViewById(2131361968);
        textView.setText(getString(2131820768));
        inflate.findViewById(2131361970).setOnClickListener(new DeleteKeyClickListener(this));
        inflate.findViewById(2131361969).setOnClickListener(new DismissClickListener(this));
        return builder.create();
    }
}
