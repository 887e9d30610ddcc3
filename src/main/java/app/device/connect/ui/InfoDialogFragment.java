package app.device.connect.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import b.b.a.h.a_2;
import b.l.a.k;

public class InfoDialogFragment  extends k {
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        a_2 builder = new a_2(getActivity(), 2131886347);
        View inflate = View.inflate(getActivity(), 2131558455, null);
        // The user can dismiss this info dialog with the back button.
        setCancelable(true);
        builder.setView(inflate);
        return builder.create();
    }

}
