/*
 * Shows a short toast on the observer's activity, built from the file_name_too_long string with
 * message as its format argument. The local message shadows the field, and this.message is the
 * constructor argument.
 */
package app.filesend.ui;

import android.widget.Toast;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.files.SendFilesTransferActivity.FileTransferObserver;

public final class FileNameErrorToastRunnable implements Runnable {
    public final FileTransferObserver owner;
    public final String message;
    @Override
    public final void run() {
        String message = String.format(owner.activity.getResources().getString(R.string.file_name_too_long), this.message);
        Toast.makeText(owner.activity, message, Toast.LENGTH_SHORT).show();
    }

    public FileNameErrorToastRunnable(FileTransferObserver owner, String message) {
        this.owner = owner;
        this.message = message;
    }
}
