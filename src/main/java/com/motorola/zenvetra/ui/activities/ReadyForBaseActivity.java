/*
 * Builds the common screen frame once in onCreate: the subclass hooks decide whether the app bar
 * shows, whether it is transparent and whether it scrolls away, and they supply the first
 * fragment. Whether the activity is its task's root picks between two toolbars: one with the
 * settings button and the overflow menu of web pages, the other with a back arrow that finishes
 * the screen. showFragment swaps the content fragment. onResume and onPause keep the visible flag
 * and close the menu popup when the screen leaves the foreground.
 */
package com.motorola.zenvetra.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.zenvetra.activity.FinishClickListener;
import app.zenvetra.activity.OpenSettingClickListener;
import app.zenvetra.activity.ShowMenuClickListener;
import app.zenvetra.activity.WebTypeItemClickListener;

import com.google.android.material.appbar.AppBarLayout;
import com.motorola.zenvetra.R;

import java.util.ArrayList;

/**
 * Base of the app's screens: a toolbar above a scrolling area that holds one fragment. The
 * launcher's toolbar has the settings button and the overflow menu of web pages (user manual,
 * privacy statement, open-source licenses); the other screens have a back button.
 */
public abstract class ReadyForBaseActivity extends AppCompatActivity {
    public AppBarLayout appBar;
    public Toolbar toolbar;
    public NestedScrollView scrollView;
    /** Overflow menu of MenuEntry rows; WebTypeItemClickListener opens the chosen page. */
    public ListPopupWindow menuPopup;
    /** True between onResume and onPause. */
    public boolean visible = false;

    /**
     * The four hooks are read only inside onCreate, so a subclass must be able to answer them
     * before any of its own setup that follows its call to super.onCreate has run.
     */
    public abstract boolean hasToolbar();

    public abstract boolean isTransparent();

    public abstract boolean isCollapsible();

    public abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar below stands in for the theme's action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature is requested before super.onCreate and setContentView because a
        // window feature can't be requested once content has been added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_for_base);
        appBar = findViewById(R.id.app_bar);
        toolbar = findViewById(R.id.toolbar);
        scrollView = findViewById(R.id.scroll_view);
        setSupportActionBar(toolbar);
        // GONE rather than INVISIBLE, so a screen without a toolbar gives the app bar's space to
        // the scroll area as well.
        appBar.setVisibility(hasToolbar() ? View.VISIBLE : View.GONE);
        if (isTransparent()) {
            appBar.setBackgroundColor(Color.TRANSPARENT);
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        }
        // The cast holds only while the toolbar sits directly inside app_bar in the layout. SCROLL
        // with ENTER_ALWAYS lets the toolbar scroll off with the content and come back on any
        // upward scroll, and 0 pins it in place.
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarParams.setScrollFlags(isCollapsible()
                ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                : 0);

        View settingsButton = findViewById(R.id.toolbar_settings);
        View menuButton = findViewById(R.id.toolbar_menu);
        if (isTaskRoot()) {
            settingsButton.setOnClickListener(new OpenSettingClickListener(this));
            // Rows appear in the order they are added, and the ArrayAdapter shows each row through
            // its toString, which is its title.
            ArrayList<MenuEntry> items = new ArrayList<>();
            items.add(new MenuEntry(1, getString(R.string.r4_user_manual)));
            items.add(new MenuEntry(2, getString(R.string.r4_privacy_statement)));
            items.add(new MenuEntry(3, getString(R.string.r4_open_source_license)));
            menuPopup = new ListPopupWindow(this);
            menuPopup.setAnchorView(menuButton);
            menuPopup.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
            // The listener gets the same list the adapter shows, so a clicked position maps to its
            // MenuEntry.
            menuPopup.setOnItemClickListener(new WebTypeItemClickListener(this, items));
            menuButton.setOnClickListener(new ShowMenuClickListener(this));
        } else {
            settingsButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new FinishClickListener(this));
        }

        // After a recreation the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            showFragment(createFragment());
        }
    }

    /** Replaces the fragment shown in the content area. */
    public void showFragment(Fragment fragment) {
        // commit schedules the replacement on the main thread rather than running it at once, and
        // a commit made after the activity's state has been saved throws IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        // Closing the menu on pause keeps it from staying open over a screen that is no longer in
        // front. menuPopup stays null for screens that are not the task root, hence the check.
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    /** One row of the overflow menu; id is the web page type ("r4_web_type"). */
    public static class MenuEntry {
        public final int id;
        public final String title;

        public MenuEntry(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
