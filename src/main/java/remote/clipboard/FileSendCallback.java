/*
 * Relays the progress of a clipboard file send back to its RemoteClipboardSession. Only onReady
 * and onComplete act. onReady hands the transfer's fingerprint and port to the session handler as
 * MSG_READY_TO_SEND, where they become the offer sent to the peer. onComplete posts a short toast
 * through the same handler. The other callbacks only log.
 */
package remote.clipboard;

import static remote.clipboard.RemoteClipboardSession.MSG_READY_TO_SEND;
import static remote.clipboard.RemoteClipboardSession.TAG;

import android.os.Message;
import android.widget.Toast;

import api.SendFilesCallback;

import app.util.AppLog;

import com.motorola.zenvetra.R;

public class FileSendCallback implements SendFilesCallback {

    /**
     * Owning session; onReady and onComplete both use its handler, and onComplete also uses its
     * context.
     */
    public final RemoteClipboardSession clipboardSession;

    public FileSendCallback(RemoteClipboardSession session) {
        clipboardSession = session;
    }

    @Override
    public void onReady(String deviceId, String fingerprint, String authKey, long port) {
        AppLog.d(TAG, "SendFilesJsonAsync onReady deviceId:" + deviceId + ", port:" + port + ",FP:" + fingerprint);
        // The port is narrowed to int to fit Message.arg1 and the fingerprint travels in obj; the
        // MSG_READY_TO_SEND case reads them back from the same two slots.
        Message msg = new Message();
        msg.what = MSG_READY_TO_SEND;
        msg.obj = fingerprint;
        msg.arg1 = (int) port;
        clipboardSession.handler.sendMessage(msg);
    }

    @Override
    public void onStart(String requestId, int collectionId, long totalSize) {
        AppLog.d(TAG, "SendFilesJsonAsync onStart requestId:" + requestId + ", Type:" + collectionId
                + ", totalSize:" + totalSize);
    }

    @Override
    public void onProgress(String requestId, int collectionId, long totalSize, long completedSize) {
        AppLog.d(TAG, "SendFilesJsonAsync onProgress requestId:" + requestId + ", Type:" + collectionId
                + ", totalSize:" + totalSize + ", completedSize:" + completedSize);
    }

    @Override
    public boolean onRequest(String requestId, int collectionId, String fileInfoJson) {
        // Accepts every request for the transfer without looking at the file info.
        return true;
    }

    @Override
    public void onComplete(String requestId, int collectionId, long totalSize) {
        AppLog.d(TAG, "SendFilesJsonAsync onComplete requestId:" + requestId + ", Type:" + collectionId
                + ", totalSize:" + totalSize);

        // The toast is queued on the session handler rather than shown from the callback's own
        // thread.
        clipboardSession.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        clipboardSession.context,
                        clipboardSession.context.getString(R.string.clipboard_files_sent),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public void onFailure(String requestId, int collectionId, int error, String exception) {
        AppLog.d(TAG, "SendFilesJsonAsync onFailure requestId:" + requestId + ", Type:" + collectionId
                + ", code:" + error + ", reason:" + exception);
    }

}
