/*
 * Checks the settings screen and the web-page screen under Robolectric. Each settings click is
 * checked for three effects: the stored value (read through CommonUtils, RemoteClipboardManager or
 * shared preferences), the strategy reported by Host.lastAdvertiseStrategy, and whether the
 * device-id alarm is scheduled. A freshly built settings activity must then show the stored values
 * again. The web tests start ReadyForWebViewActivity with an r4_web_type extra and call its
 * WebViewClient and download listener directly through the WebView shadow. Host.forgetSingletons
 * runs before the class and after each test, so no test sees another's state.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import app.connect.service.RemoteClipboardManager;
import app.device.connect.ui.InfoDialogFragment;
import app.device.connect.ui.LicensesFragment;
import app.util.CommonUtils;

import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.ui.activities.ReadyForSettingActivity;
import com.motorola.zenvetra.ui.activities.ReadyForWebViewActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/** The settings screen and the web pages of the toolbar's overflow menu (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class SettingsWebTest {
    /**
     * The action of the device-id alarm's PendingIntent; idAlarmSet looks for it among the
     * scheduled alarms.
     */
    private static final String ID_ALARM = "com.motorola.zenvetra.action_change_broadcast_device_id";
    private GlobalApp app;

    @BeforeClass
    public static void forgetEarlierApps() {
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        app = (GlobalApp) Host.setUp();
    }

    @After
    public void tearDown() {
        Host.forgetSingletons();
    }

    private boolean idAlarmSet() {
        // Goes through every scheduled alarm and compares the intent saved in its PendingIntent;
        // returns true on the first match, false if none matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (ID_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the settings screen with the main screen's toolbar button. */
    private ReadyForSettingActivity openSettings() throws Exception {
        ReadyForMainActivity main = Host.mainScreen().get();
        main.findViewById(R.id.toolbar_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadyForSettingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ReadyForSettingActivity> controller = Robolectric.buildActivity(ReadyForSettingActivity.class, intent);
        // The activity is marked as not the task's root before setup, as it would be when started
        // from the main screen.
        shadowOf(controller.get()).setIsTaskRoot(false);
        ReadyForSettingActivity settings = controller.setup().get();
        Host.lastAdvertiseStrategy();
        return settings;
    }

    private static boolean checked(ReadyForSettingActivity settings, int id) {
        // The cast to CompoundButton lets the same check work for both the switches and the radio
        // buttons.
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    @Test
    public void settingsSwitchesAreStoredAppliedAndShownAgain() throws Exception {
        ReadyForSettingActivity settings = openSettings();
        // Defaults: visible, shown always, and the id alarm scheduled.
        assertTrue(checked(settings, R.id.settings_visibility_switch));
        assertTrue(checked(settings, R.id.visibility_option_always));
        assertTrue(idAlarmSet());

        // Hiding the device stores that the device is not visible, gives strategy 4, cancels the
        // id alarm and disables the visibility options. Showing it again gives strategy 2 and
        // restores the alarm and the options.
        settings.findViewById(R.id.settings_visibility_switch).performClick();
        assertFalse(CommonUtils.isDeviceVisible(app));
        assertEquals("hidden: advertising off", 4, Host.lastAdvertiseStrategy());
        assertFalse("hidden: no id rotation", idAlarmSet());
        assertFalse(settings.findViewById(R.id.visibility_option_unlocked).isEnabled());
        settings.findViewById(R.id.settings_visibility_switch).performClick();
        assertTrue(CommonUtils.isDeviceVisible(app));
        assertEquals(2, Host.lastAdvertiseStrategy());
        assertTrue(idAlarmSet());
        assertTrue(settings.findViewById(R.id.visibility_option_unlocked).isEnabled());

        // The sharing and file values are read first because the test only checks that each click
        // flips them, whatever they started as.
        boolean sharing = RemoteClipboardManager.isSharingEnabled(app);
        boolean unpaired = CommonUtils.isFileTransferEnabled(app);
        settings.findViewById(R.id.settings_ask_switch).performClick();
        settings.findViewById(R.id.settings_sharing_switch).performClick();
        settings.findViewById(R.id.settings_file_switch).performClick();
        // This is the third click on the visibility switch, so the device ends hidden, which the
        // fresh screen must show.
        settings.findViewById(R.id.settings_visibility_switch).performClick();
        // The ask switch is stored under this key in the readyfor_assist preferences; mode 0 is
        // private mode.
        assertTrue(app.getSharedPreferences("readyfor_assist", 0).getBoolean("is_ask_every_every", false));
        assertEquals(!sharing, RemoteClipboardManager.isSharingEnabled(app));
        assertEquals(!unpaired, CommonUtils.isFileTransferEnabled(app));

        // Built without an intent, so it can show only what was stored by the clicks above.
        ReadyForSettingActivity again = Robolectric.buildActivity(ReadyForSettingActivity.class).setup().get();
        assertTrue(checked(again, R.id.settings_ask_switch));
        assertEquals(!sharing, checked(again, R.id.settings_sharing_switch));
        assertEquals(!unpaired, checked(again, R.id.settings_file_switch));
        assertFalse(checked(again, R.id.settings_visibility_switch));
        assertFalse(again.findViewById(R.id.visibility_option_always).isEnabled());
    }

    @Test
    public void policyRadioIsStoredAndApplied() throws Exception {
        ReadyForSettingActivity settings = openSettings();
        // The unlocked option stores policy 3 and gives strategy 3; the always option stores 2 and
        // gives 2. The last click leaves unlocked selected for the fresh screen.
        settings.findViewById(R.id.visibility_option_unlocked).performClick();
        assertEquals(3, CommonUtils.getDeviceVisiblePolicy(app));
        assertEquals("advertise only while unlocked", 3, Host.lastAdvertiseStrategy());
        settings.findViewById(R.id.visibility_option_always).performClick();
        assertEquals(2, CommonUtils.getDeviceVisiblePolicy(app));
        assertEquals(2, Host.lastAdvertiseStrategy());
        settings.findViewById(R.id.visibility_option_unlocked).performClick();

        ReadyForSettingActivity again = Robolectric.buildActivity(ReadyForSettingActivity.class).setup().get();
        assertTrue(checked(again, R.id.visibility_option_unlocked));
        assertFalse(checked(again, R.id.visibility_option_always));

        // The settings screen hides the toolbar's own settings button.
        assertFalse(settings.findViewById(R.id.toolbar_settings).isShown());
        // Every ImageButton in the toolbar is clicked, which includes the navigation button; the
        // screen must then be finishing.
        for (int i = 0; i < settings.toolbar.getChildCount(); i++) {
            if (settings.toolbar.getChildAt(i) instanceof ImageButton) {
                settings.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue("the toolbar's back closes the screen", settings.isFinishing());
    }

    @Test
    public void overflowMenuOpensTheUserManual() {
        ReadyForMainActivity main = Host.mainScreen().get();
        main.findViewById(R.id.toolbar_menu).performClick();
        assertTrue(main.menuPopup.isShowing());
        // Item 0 of the overflow popup closes the popup and opens the web page titled as the user
        // manual.
        main.menuPopup.performItemClick(0);
        assertFalse(main.menuPopup.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadyForWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ReadyForWebViewActivity web = Robolectric.buildActivity(ReadyForWebViewActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.r4_user_manual), web.getTitle().toString());
        WebView view = web.findViewById(R.id.web_view);
        assertEquals(app.getString(R.string.ui_activity_default_about_url), shadowOf(view).getLastLoadedUrl());
        // A progress dialog tagged ProgressBarFragment is shown while the page loads. Once the
        // client reports the page as visible and the looper idles, the dialog is gone.
        assertTrue("loading", web.getSupportFragmentManager().findFragmentByTag("ProgressBarFragment") instanceof InfoDialogFragment);
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, shadowOf(view).getLastLoadedUrl());
        Host.idle();
        assertNull(web.getSupportFragmentManager().findFragmentByTag("ProgressBarFragment"));
    }

    private ReadyForWebViewActivity webPage(int type) {
        // The page type goes in the r4_web_type extra; webTypeChoosesThePage shows which page each
        // value loads.
        Intent intent = new Intent(app, ReadyForWebViewActivity.class).putExtra("r4_web_type", type);
        return Robolectric.buildActivity(ReadyForWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webTypeChoosesThePage() throws Exception {
        String[] urls = {app.getString(R.string.ui_activity_default_about_url),
            app.getString(R.string.ui_activity_default_privacy_policy_url), "file:///android_asset/licenses.html"};
        // Types 1 to 3 load the about page, the privacy policy and the bundled licenses asset.
        // Only type 3 also shows LicensesFragment.
        for (int type = 1; type <= 3; type++) {
            ReadyForWebViewActivity web = webPage(type);
            assertEquals("type " + type, urls[type - 1], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            assertEquals(type == 3, web.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LicensesFragment);
        }
        // Opening the asset throws if licenses.html is not bundled, so this proves that the page
        // for type 3 exists.
        app.getAssets().open("licenses.html").close();
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture; only the URL differs between calls, and
        // the headers are null.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void linksLeaveTheAppAndBackWalksTheHistory() {
        ReadyForWebViewActivity web = webPage(2);
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView shadowView = shadowOf(view);
        WebViewClient client = shadowView.getWebViewClient();
        String[] leaving = {"http://www.example.com/plain", "mailto:someone@example.com"};
        // Plain http and mailto links are claimed by the client (it returns true) and handed to
        // another app as ACTION_VIEW with the same URL.
        for (String url : leaving) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(url)));
            Intent out = shadowOf(web).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(url, out.getDataString());
        }
        // A download is also handed to another app with its URL.
        shadowView.getDownloadListener().onDownloadStart("https://www.example.com/a.pdf", "", "", "application/pdf", 1);
        assertEquals("https://www.example.com/a.pdf", shadowOf(web).getNextStartedActivity().getDataString());

        // An https link is claimed too, but the WebView loads it itself instead of starting
        // another activity.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://www.example.com/next")));
        assertNull("https stays in the app", shadowOf(web).getNextStartedActivity());
        assertEquals("https://www.example.com/next", shadowView.getLastLoadedUrl());

        // Back goes back one page while the WebView has history; with no history left, it closes
        // the screen.
        shadowView.setCanGoBack(true);
        web.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowView.getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowView.setCanGoBack(false);
        web.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("no history left: the page closes", web.isFinishing());
    }

    @Test
    public void linksOfOtherSchemesAreNotLoaded() {
        ReadyForWebViewActivity web = webPage(2);
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView shadowView = shadowOf(view);
        // A file-scheme link is claimed but neither opened nor loaded, so the privacy page stays
        // the last URL loaded.
        assertTrue(shadowView.getWebViewClient().shouldOverrideUrlLoading(view, request("file:///android_asset/licenses.html")));
        assertNull(shadowOf(web).getNextStartedActivity());
        assertEquals(app.getString(R.string.ui_activity_default_privacy_policy_url), shadowView.getLastLoadedUrl());
    }
}
