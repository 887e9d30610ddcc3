/*
 * onCreate binds the four panels, gives each button a handler built with this activity, and
 * subscribes to both the finish broadcast and the helper's transfer callbacks. onDestroy drops
 * both subscriptions. The public fields are the state those handlers and the transfer listener
 * share; requestId and downloadStarted are set when a download starts. Every panel change goes
 * through runOnUiThread, so callbacks need not arrive on the main thread.
 */
package com.motorola.zenvetra.files;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connect.service.FileExServiceHelper;
import app.filesend.ui.DndAcceptClickListener;
import app.filesend.ui.DndCancelClickListener;
import app.filesend.ui.DndCloseClickListener;
import app.filesend.ui.DndDenyClickListener;
import app.filesend.ui.DndErrorStateRunnable;
import app.filesend.ui.DndOpenFileClickListener;
import app.filesend.ui.DndOpenFolderClickListener;
import app.filesend.ui.DndProgressRunnable;
import app.filesend.ui.DndCompleteStateRunnable;
import app.filesend.ui.FileTransferStateListener;
import app.util.AppLog;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.beans.DeviceBean;

/**
 * Asks whether to take the files a PC offers when Do Not Disturb is on or notifications are off,
 * then shows the download's progress, completion or failure. FileExServiceHelper starts it from
 * the offer and closes it by the local broadcast action_file_transfer_confirm_finish.
 */
public class Remote2TabletDNDModeActivity extends BaseAppcompatActivity {
    private static final String TAG = "Remote2TabletDNDModeActivity";

    /**
     * Null until onCreate has set the content view, so anything that touches the panels must run
     * after that.
     */
    public Binding binding;
    public FileExServiceHelper fileExService;
    /**
     * Empty until onTransferPaused records the id of the download accepted here.
     */
    public String requestId = "";
    public String fileName;
    /**
     * Turns true on onTransferPaused, and nothing in this class sets it back.
     */
    public boolean downloadStarted = false;

    /**
     * The views of the confirm screen: one of the four panels (prompt, progress, complete, failed)
     * shows at a time.
     */
    public static final class Binding {
        public final View promptLayout;
        public final TextView promptText;
        public final Button acceptButton;
        public final Button denyButton;
        public final View progressLayout;
        public final ProgressBar progressBar;
        public final Button cancelButton;
        public final View completeLayout;
        public final Button openFileButton;
        public final Button openFolderButton;
        public final View failedLayout;
        public final Button closeButton;

        /**
         * findViewById only finds these views after setContentView; built earlier, every field
         * would be null.
         */
        public Binding(Remote2TabletDNDModeActivity activity) {
            promptLayout = activity.findViewById(R.id.dnd_prompt_layout);
            promptText = activity.findViewById(R.id.dnd_prompt_text);
            acceptButton = activity.findViewById(R.id.dnd_accept_button);
            denyButton = activity.findViewById(R.id.dnd_deny_button);
            progressLayout = activity.findViewById(R.id.dnd_progress_layout);
            progressBar = activity.findViewById(R.id.dnd_progress_bar);
            cancelButton = activity.findViewById(R.id.dnd_cancel_button);
            completeLayout = activity.findViewById(R.id.dnd_complete_layout);
            openFileButton = activity.findViewById(R.id.dnd_open_file_button);
            openFolderButton = activity.findViewById(R.id.dnd_open_folder_button);
            failedLayout = activity.findViewById(R.id.dnd_failed_layout);
            closeButton = activity.findViewById(R.id.dnd_close_button);
        }
    }

    /**
     * Any broadcast with this action closes the screen, whatever it carries, even while the screen
     * is in the background.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug(TAG, "confirm finish");
            finish();
        }
    };

    /**
     * Follows the download the user accepted here. The helper reports a download's start as
     * onTransferPaused, its progress as onFileListProgress, its end as onFileReceiveProgress and
     * its abort as onTransferError.
     */
    public FileTransferStateListener transferListener = new FileTransferStateListener() {
        @Override
        public void onTransferPaused(DeviceBean device, String id, int progress, long fileSize) {
            // The reported progress is ignored and the bar starts at 0 of fileSize, so a
            // 5000000-byte download shows 0 of 5000000.
            requestId = id;
            downloadStarted = true;
            showProgress(id, 0L, fileSize);
        }

        @Override
        public void onFileListProgress(DeviceBean device, String id, int type, long totalSize, long completedSize) {
            showProgress(id, completedSize, totalSize);
        }

        @Override
        public void onFileReceiveProgress(DeviceBean device, String id, int progress, long fileSize) {
            // The progress and size are ignored; only the id goes on to the complete panel.
            runOnUiThread(new DndCompleteStateRunnable(Remote2TabletDNDModeActivity.this, id));
        }

        @Override
        public void onTransferError(DeviceBean device, String id, int error, int errorCode, String message) {
            // The error, its code and its message are ignored, so every error shows the same
            // failed panel.
            runOnUiThread(new DndErrorStateRunnable(Remote2TabletDNDModeActivity.this));
        }

        // The remaining callbacks are empty, so sends, size updates, cancellations and failures
        // leave the screen as it is.
        @Override
        public void onFileSendProgress(DeviceBean device, String id, int progress, long fileSize) {
        }

        @Override
        public void onFileSendComplete(DeviceBean device, String id, int progress, long fileSize) {
        }

        @Override
        public void onFileSizeUpdate(DeviceBean device, String id, int type, long totalSize, long completedSize) {
        }

        @Override
        public void onTransferCancelled(DeviceBean device, String id, long completedBytes) {
        }

        @Override
        public void onTransferFailed(DeviceBean device, String id, int error, int errorCode, String message) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(TAG, "onCreate()");
        // The layout must be set before Binding looks up its views.
        setContentView(R.layout.activity_remote2tablet_dnd_mode);
        binding = new Binding(this);
        // The helper gets the application context, so this screen is never handed to it as a
        // context.
        fileExService = FileExServiceHelper.getInstance(getApplicationContext());

        String deviceName = getIntent().getStringExtra("extra_device_name");
        // A missing name extra shows an empty name in the prompt instead of null.
        binding.promptText.setText(getString(R.string.dnd_receive_prompt, deviceName == null ? "" : deviceName));
        binding.acceptButton.setOnClickListener(new DndAcceptClickListener(this));
        binding.denyButton.setOnClickListener(new DndDenyClickListener(this));
        binding.closeButton.setOnClickListener(new DndCloseClickListener(this));
        binding.cancelButton.setOnClickListener(new DndCancelClickListener(this));
        binding.openFileButton.setOnClickListener(new DndOpenFileClickListener(this));
        binding.openFolderButton.setOnClickListener(new DndOpenFolderClickListener(this));

        // Registered in onCreate and removed in onDestroy, so the broadcast is heard for the
        // activity's whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("com.motorola.zenvetra.action_file_transfer_confirm_finish"));
        // Added after the binding and the handlers exist, so a callback that arrives at once finds
        // the views ready.
        fileExService.addCallback(transferListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(TAG, "onDestroy()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        // Removing the listener stops the helper from calling into a destroyed activity. It must
        // mirror the addCallback in onCreate.
        fileExService.removeCallback(transferListener);
    }

    /**
     * Shows the progress panel at completedSize of totalSize; nameOrId stands in for a missing
     * request id. Safe to call from any thread.
     */
    public void showProgress(String nameOrId, long completedSize, long totalSize) {
        // On the main thread the runnable runs at once; from any other thread it is posted to the
        // main thread.
        runOnUiThread(new DndProgressRunnable(this, nameOrId, completedSize, totalSize));
    }
}
