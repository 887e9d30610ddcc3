/*
 * Closes the confirm dialog it was built with on any click and does nothing else.
 */
package app.device.connect.ui;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {

  public final ConfirmDialogFragment dialog;

  public DismissClickListener(ConfirmDialogFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    dialog.dismiss();
  }
}
