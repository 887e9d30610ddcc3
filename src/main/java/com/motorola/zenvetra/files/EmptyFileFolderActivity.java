/*
 * A nearly invisible helper activity that runs one action for a file-transfer notification and
 * then finishes. It resolves a file name from the helper's fileNames map by request_id, falling
 * back to the file_name extra. With open_file set, it opens that file only if the path resolves
 * inside the download directory; otherwise it opens the download folder. Both paths first dismiss
 * the receive progress notification keyed by requestId.hashCode() and cancel notification 3004.
 */
package com.motorola.zenvetra.files;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.connect.service.FileExServiceHelper;
import app.device.FileTransferNotifier;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class EmptyFileFolderActivity extends BaseAppcompatActivity {
    private static final String TAG = "EmptyFileFolderActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Assigning flags replaces every existing window flag instead of adding one. Together with
        // an alpha of 0.1, this leaves a near-transparent window that keeps the screen on.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.alpha = 0.1f;
        window.setAttributes(layoutParams);
        final String requestId = getIntent().getStringExtra("request_id");
        final boolean openFile = getIntent().getBooleanExtra("open_file", false);
        String singleFileName = null;
        if (!TextUtils.isEmpty(requestId)) {
            AppLog.debug(TAG, "requestId:" + requestId + " ,requestId.hashCode():" + requestId.hashCode());
            singleFileName = FileExServiceHelper.getInstance(this).fileNames.get(requestId);
        }

        // An empty or missing map entry falls back to the intent extra, so singleFileName can
        // still be null if neither source has a name.
        if (TextUtils.isEmpty(singleFileName)) {
            singleFileName = getIntent().getStringExtra("file_name");
            AppLog.debug(TAG, "file union name:" + singleFileName);
        }
        AppLog.debug(TAG, "requestId:" + requestId + " ,singleFileName:" + singleFileName);
        if (openFile) {
            AppLog.debug(TAG, "open file");
            if (!TextUtils.isEmpty(requestId)) {
                FileTransferNotifier.getInstance(this).dismissReceiveFileProgress(requestId.hashCode());
            }
            FileTransferNotifier.getInstance(this).notificationManager.cancel(3004);
            String downloadDir = String.valueOf(CommonUtils.getDownloadDir(this));
            String filePath = downloadDir + "/" + singleFileName;
            // Example: with a download dir of /sdcard/Download and a name of ../x, the canonical
            // target is /sdcard/x. That lacks the /sdcard/Download/ prefix, so only a log line is
            // written and nothing is opened.
            if (isInsideDir(downloadDir, filePath)) {
                FileUtils.openFile(this, filePath);
            } else {
                AppLog.debug(TAG, "file is outside download folder: " + singleFileName);
            }
        } else {
            AppLog.debug(TAG, "open folder ");
            if (!TextUtils.isEmpty(requestId)) {
                FileTransferNotifier.getInstance(this).dismissReceiveFileProgress(requestId.hashCode());
            }
            FileTransferNotifier.getInstance(this).notificationManager.cancel(3004);
            CommonUtils.openDownloadFolder(this);
        }
        finish();
    }

    /**
     * getCanonicalPath resolves "..", "." and symbolic links before the prefix test. Any
     * IOException during resolution counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as /sdcard/Downloads2 from matching the
            // base /sdcard/Download.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
