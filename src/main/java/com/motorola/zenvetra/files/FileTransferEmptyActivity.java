/*
 * Accepts an incoming transfer from a notification without showing UI. It sets the helper's
 * downloadState to 1 on a new thread, dismisses the receive notification, clears remoteParams, and
 * finishes at once.
 */
package com.motorola.zenvetra.files;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.connect.service.FileExServiceHelper;
import app.device.FileTransferNotifier;
import app.util.AppLog;

public class FileTransferEmptyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(new View(this));
        AppLog.debug("FileTransferEmptyActivity", "onCreate()");
        // The state change runs on its own thread. finish() can therefore return before
        // downloadState is set, and nothing here waits for it.
        new Thread(new Runnable() {
            public void run() {
                FileExServiceHelper helper = FileExServiceHelper.getInstance(getApplicationContext());
                AppLog.info("FileExServiceHelper", "startDownload");
                helper.downloadState = 1;
            }
        }).start();
        FileTransferNotifier.getInstance(this).dismissReceiveFileNotification();
        FileExServiceHelper.getInstance(this).remoteParams = null;
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("FileTransferEmptyActivity","onDestroy()");
    }
}
