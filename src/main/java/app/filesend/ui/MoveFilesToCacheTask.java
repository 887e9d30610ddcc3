/*
 * Copies every URI of a FilesSendPrepareModel into its own subfolder of the cache directory. Only
 * if all copies succeed does it store the copied paths in the model, set state 2 and call
 * sendInvite on the InviteConnectAction callback. Any failure drops the whole list and sets state
 * 3, so this task never sends a partial batch. The copy does blocking I/O inside run.
 */
package app.filesend.ui;

import android.net.Uri;
import android.util.Log;

import app.common.text.util.StringUtils;
import app.remote.decoder.Log2Files;
import app.util.AppLog;
import app.util.FileUtils;

import com.motorola.zenvetra.application.GlobalApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class MoveFilesToCacheTask implements Runnable {
    public final FilesSendPrepareModel model;
        public final FilesSendPrepareModel.TransferCallback callback;

    @Override
    public final void run() {
        List<String> shareFiles = null;
        List<Uri> uris = model.uris;
        String cacheDir = model.cacheDir;
        String timeString = model.folderName;

        // The mkdirs results are ignored; a folder that could not be made shows up later as a
        // failed file creation, which aborts the batch.
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }

        // Per-batch subfolder named by model.folderName, so batches prepared in different
        // milliseconds do not share files.
        File targetFile = new File(StringUtils.joinPath(cacheDir, "/", timeString));
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }

        shareFiles = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            try {
                String filePath = null;
                String fileName = FileUtils.getFileInfo(GlobalApp.appContext, uris.get(i)).displayName;
                File file = new File(cacheDir + "/" + timeString + "/" + fileName);
                // Rejects names that resolve outside the subfolder. With cacheDir /c and folder
                // 17, the name ../x resolves to /c/x. The name ../17x/f resolves to /c/17x/f,
                // which only the trailing separator catches. An empty name resolves to /c/17
                // itself.
                if (!file.getCanonicalPath()
                        .startsWith(targetFile.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid file name: " + fileName);
                }
                InputStream inputStream =
                        GlobalApp.appContext
                                .getContentResolver()
                                .openInputStream(uris.get(i));
                // Two URIs with the same display name write the same file. FileOutputStream
                // truncates it, so the later copy wins and its path is listed twice.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        AppLog.errorWithThrowable("FileUtils", "create folder fail ", e);
                        inputStream.close();
                        shareFiles = null;
                        break;
                    }
                }

                AppLog.debug("FileUtils", "moveFilesToAppCacheByUriList() start");
                // Each timestamp is cut to whole seconds, so a copy under a second logs a cost of
                // 0 or 1.
                long start = System.currentTimeMillis() / 1000L;
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                BufferedOutputStream bufferedOutputStream =
                        new BufferedOutputStream(new FileOutputStream(file));
                byte[] b = new byte[1024 * 1024];
                int length = 0;
                try {
                    // read returns -1 at the end of the stream, which ends the loop; the finally
                    // block closes all streams even when a write throws.
                    while ((length = bufferedInputStream.read(b)) > 0) {
                        bufferedOutputStream.write(b, 0, length);
                    }
                } finally {
                    inputStream.close();
                    bufferedInputStream.close();
                    bufferedOutputStream.close();
                }
                filePath = file.getPath();
                shareFiles.add(filePath);
                long end = System.currentTimeMillis() / 1000L;
                AppLog.debug("FileUtils", "moveFilesToAppCacheByUriList() end, cost: " + (end - start));
            } catch (Exception e) {
                Log.d(
                        "ZenveTraLog",
                        AppLog.format("FileUtils", "moveFilesToAppCacheByUriList() exception "),
                        e);
                Log2Files.getInstance()
                        .write(
                                "ZenveTraLog",
                                AppLog.format("FileUtils", "moveFilesToAppCacheByUriList() exception "));
                shareFiles = null;
                break;
            }
        }

        // An empty uris list yields an empty list, so it also ends in state 3.
        if (shareFiles != null && shareFiles.size() > 0) {
            model.sharedFiles = shareFiles;
            model.state = 2;
            // The callback must be null or an InviteConnectAction, because it is cast before use.
            if (callback != null) {
                ((InviteConnectAction) callback).sendInvite();
            }
        } else {
            model.state = 3;
            AppLog.debug("FilesSendPrepareModel_rfa", "startTransfer() fail");
        }
    }

    public MoveFilesToCacheTask(FilesSendPrepareModel model, FilesSendPrepareModel.TransferCallback callback) {
        this.model = model;
        this.callback = callback;
    }
}
