/*
 * Settings screen with a toolbar that is neither transparent nor collapsible. Its only content is
 * a ReadyForSettingsFragment created with an empty argument bundle.
 */
package com.motorola.zenvetra.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.device.connect.ui.ReadyForSettingsFragment;

public class ReadyForSettingActivity extends ReadyForBaseActivity {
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
        Fragment fragment = new ReadyForSettingsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
}
