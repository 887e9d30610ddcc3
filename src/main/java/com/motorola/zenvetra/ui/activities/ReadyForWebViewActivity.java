/*
 * Shows a text page chosen by the "r4_web_type" intent extra: 1 is the user manual, 2 the privacy
 * statement and 3 the open source licenses, each with a matching title. onCreate reads the type
 * before calling the base onCreate. createFragment then uses it to pick LicensesFragment for 3, or
 * ReadyForWebViewFragment for any other value, passing the type to that fragment as an argument.
 */
package com.motorola.zenvetra.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.device.connect.ui.LicensesFragment;
import app.device.connect.ui.ReadyForWebViewFragment;
import app.util.AppLog;

import com.motorola.zenvetra.R;

public class ReadyForWebViewActivity extends ReadyForBaseActivity {
    public int webType;

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public Fragment createFragment() {
        if (webType == 3) {
            Fragment fragment = new LicensesFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        } else {
            Fragment fragment = new ReadyForWebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("r4_web_type", webType);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 1, so an intent without the extra opens the user manual.
            webType = intent.getIntExtra("r4_web_type", 1);
        }
        AppLog.debug("R4WebViewActivity", "web type:" + webType);
        super.onCreate(savedInstanceState);
        // Values other than 1, 2 and 3 leave the title unset but still open
        // ReadyForWebViewFragment.
        if (webType == 1) {
            setTitle(R.string.r4_user_manual);
        } else if (webType == 2) {
            setTitle(R.string.r4_privacy_statement);
        } else if (webType == 3) {
            setTitle(R.string.r4_open_source_license);
        }
        // Makes the scroll view stretch its child to at least the visible height, so short pages
        // still fill the screen.
        scrollView.setFillViewport(true);
    }
}
