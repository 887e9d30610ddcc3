/*
 * Shows a short toast built from the notify_file_name_conflict string, formatted with the given
 * message. The observer's activity field supplies both the resources and the toast context.
 */
package app.filesend.ui;

import android.widget.Toast;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.files.SendFilesTransferActivity.FileTransferObserver;

public final class FileNameToastRunnable implements Runnable {
    public final FileTransferObserver owner;
    public final String message;
    @Override
    public final void run() {
        String message = String.format(owner.activity.getResources().getString(R.string.notify_file_name_conflict), this.message);
        Toast.makeText(owner.activity, message, Toast.LENGTH_SHORT).show();
    }

    public FileNameToastRunnable(FileTransferObserver owner, String message) {
        this.owner = owner;
        this.message = message;
    }
}
