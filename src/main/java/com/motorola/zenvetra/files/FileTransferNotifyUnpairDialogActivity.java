/*
 * Shows the unpair notice as a titleless dialog-style activity, whose cancel button is handled by
 * NotifyUnpairCloseListener.
 */
package com.motorola.zenvetra.files;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import app.filesend.ui.NotifyUnpairCloseListener;

import com.motorola.zenvetra.R;

public class FileTransferNotifyUnpairDialogActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // supportRequestWindowFeature must come before setContentView to take effect.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notify_unpair_dialog);
        findViewById(R.id.btn_cancel).setOnClickListener(new NotifyUnpairCloseListener(this));
    }
}
