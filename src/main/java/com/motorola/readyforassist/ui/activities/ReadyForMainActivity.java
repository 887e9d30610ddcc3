/*
 * The tutorial flag in the readyfor_assist preferences decides the first fragment in
 * createFragment. onFinish sets the flag, shows the toolbar again and swaps in MainFragment at
 * once instead of waiting for a relaunch.
 */
package com.motorola.readyforassist.ui.activities;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.device.connect.ui.MainFragment;
import app.device.connect.ui.TutorialFragment;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.ui.activities.ReadyForBaseActivity;

/**
 * The launcher. It shows the tutorial until the user finishes it once, then the main screen.
 * Permission requests made from the main screen's rows go through this activity, which hands
 * their results to the main screen.
 */
public class ReadyForMainActivity extends ReadyForBaseActivity implements TutorialFragment.TutorialListener {
    /**
     * Read in createFragment and written in onFinish, both in the readyfor_assist preferences
     * file.
     */
    public static final String KEY_TUTORIAL_FINISHED = "tutorial_finished";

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
        // Defaults to false, so a fresh install or cleared app data shows the tutorial.
        boolean finished = getSharedPreferences("readyfor_assist", Context.MODE_PRIVATE)
                .getBoolean(KEY_TUTORIAL_FINISHED, false);
        return finished ? new MainFragment() : new TutorialFragment();
    }

    /** The intro page fills the screen, so the toolbar is hidden while it shows. */
    @Override
    public void setIntroVisible(boolean state) {
        // With hasToolbar returning true, only state matters: true hides the bar and false shows
        // it.
        appBar.setVisibility(state || !hasToolbar() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onFinish() {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // createFragment right after already sees true.
        getSharedPreferences("readyfor_assist", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_TUTORIAL_FINISHED, true).apply();
        setIntroVisible(false);
        showFragment(new MainFragment());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Results are dropped while the tutorial is showing or the container is empty.
        if (fragment instanceof MainFragment) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
