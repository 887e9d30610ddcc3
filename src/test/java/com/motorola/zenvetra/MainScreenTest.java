/*
 * Drives the launcher activity, its tutorial and the main fragment under Robolectric with the
 * WifiP2pShadow installed. It checks what app start leaves behind and how the tutorial pages move.
 * It checks which setup row shows for each missing permission or switched-off radio, and which
 * screens the rows and service tiles open. It also covers the paired-PC list fed by the database
 * and view model, unpairing that sends a message to the PC, and rebinding a dead desktop service.
 * Host supplies a new application, the full permission set, looper idling, polling waits and the
 * last advertise strategy. Singletons are dropped before the class and after each test, so state
 * does not carry between tests.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Binder;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.connect.service.RdpServiceHelper;
import app.db.PairedDevice;
import app.db.PairedDeviceDao;
import app.device.DesktopCoreManager;
import app.device.connect.ui.MainFragment;
import app.device.connect.ui.PairedDeviceObserver;
import app.device.connect.ui.TutorialFragment;
import app.remote.decoder.Log2Files;
import app.viewmodel.ServiceViewModel;
import app.zenvetra.PermissionSwitchHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.db.AppDatabase;
import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;
import com.motorola.zenvetra.ui.widgets.MainIconView;
import com.motorola.zenvetra.ui.widgets.ViewPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start, the launcher's tutorial and the main screen: setup rows, tiles, paired PCs, unpair (issue 6). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pShadow.class)
public class MainScreenTest {
    /**
     * Cast to GlobalApp so tests can read its static foreground flag and use it as the ViewModel
     * store owner.
     */
    private GlobalApp app;
    /**
     * Grants and denies runtime permissions, and records service bindings for the tests.
     */
    private ShadowApplication shadowApp;

    @BeforeClass
    public static void forgetEarlierApps() {
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        app = (GlobalApp) Host.setUp();
        shadowApp = shadowOf((Application) app);
        // Location is on at the start, so only tests that switch it off see the location-off row.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void tearDown() {
        Host.forgetSingletons();
    }

    private static void await(BooleanSupplier condition) {
        Host.await(10000, condition);
    }

    /**
     * Casts whatever sits in the fragment container, so it throws if the tutorial is still there.
     */
    private static MainFragment mainFragment(ReadyForMainActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startSetsUpTheAppAndBackgroundStopsAdvertising() throws Exception {
        assertNotNull(Log2Files.getInstance());
        // App start has already scheduled an alarm whose PendingIntent carries the
        // broadcast-device-id change action.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals("com.motorola.zenvetra.action_change_broadcast_device_id",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        // The value is thrown away here, so the asserts below compare only strategies set once the
        // launcher starts running.
        Host.lastAdvertiseStrategy();

        ActivityController<ReadyForMainActivity> launcher = Robolectric.buildActivity(ReadyForMainActivity.class).setup();
        assertTrue(GlobalApp.inForeground);
        assertEquals("visible: advertise always", 2, Host.lastAdvertiseStrategy());

        // Stopping the only activity clears the foreground flag and, with no paired PC, sets
        // strategy 4, as the message says.
        launcher.pause().stop();
        assertFalse(GlobalApp.inForeground);
        assertEquals("background with no paired PC: advertising off", 4, Host.lastAdvertiseStrategy());

        launcher.start().resume();
        assertEquals(2, Host.lastAdvertiseStrategy());
    }

    @Test
    public void tutorialPagesThenMainScreen() {
        // A new install opens on the tutorial, with the app bar hidden.
        ReadyForMainActivity activity = Robolectric.buildActivity(ReadyForMainActivity.class).setup().get();
        TutorialFragment tutorial = (TutorialFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        View root = tutorial.getView();
        ViewPageIndicator indicator = root.findViewById(R.id.tutorial_indicator);
        assertTrue(shown(root, R.id.tutorial_intro_layout));
        assertFalse(shown(root, R.id.tutorial_pager_layout));
        assertEquals(View.GONE, activity.appBar.getVisibility());

        // Back on the first page returns to the intro layout rather than leaving the activity.
        root.findViewById(R.id.tutorial_start).performClick();
        root.findViewById(R.id.tutorial_back).performClick();
        assertTrue("back from the first page: the intro", shown(root, R.id.tutorial_intro_layout));
        root.findViewById(R.id.tutorial_start).performClick();
        // Start lands on page 0. The clicks then give next → 1, next → 2, back → 1, next → 2, next
        // → 3, and the indicator's currentPage must match the pager each time.
        int[] clicks = {R.id.tutorial_next, R.id.tutorial_next, R.id.tutorial_back, R.id.tutorial_next, R.id.tutorial_next};
        int[] pages = {1, 2, 1, 2, 3};
        for (int i = 0; i < clicks.length; i++) {
            // Idling the main looper for a second before and after each click lets page changes
            // and the indicator's callback finish before the checks.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(shown(root, R.id.tutorial_pager_layout));
            root.findViewById(clicks[i]).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(pages[i], tutorial.binding.pager.getCurrentItem());
            assertEquals("indicator follows", pages[i], indicator.currentPage);
        }
        // On the last page, index 3, the next button shows the finish label.
        assertEquals(activity.getString(R.string.tutorial_finish), ((TextView) root.findViewById(R.id.tutorial_next)).getText());

        // Finishing replaces the tutorial with MainFragment and shows the app bar. A second
        // launcher activity then opens straight on the main screen, so the finished state lasts
        // beyond this activity.
        root.findViewById(R.id.tutorial_next).performClick();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        assertEquals(View.VISIBLE, activity.appBar.getVisibility());
        ReadyForMainActivity again = Robolectric.buildActivity(ReadyForMainActivity.class).setup().get();
        assertNotNull("finished once: the main screen from then on", mainFragment(again));
    }

    @Test
    public void eachMissingSetupShowsOnlyItsRow() {
        // Host.mainScreen gives an activity already past the tutorial.
        ReadyForMainActivity activity = Host.mainScreen().get();
        MainFragment fragment = mainFragment(activity);
        View root = fragment.getView();
        // The index into rows matches the case in the switch below.
        int[] rows = {R.id.main_bt_permission_row, R.id.main_bt_off_row, R.id.main_location_permission_row,
            R.id.main_location_off_row, R.id.main_storage_row, R.id.main_wifi_off_row};
        fragment.refreshUi();
        assertFalse("all set: no setup list", shown(root, R.id.main_setup_list));
        assertFalse(shown(root, R.id.main_notification_card));
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        for (int row = 0; row < rows.length; row++) {
            switch (row) {
                // State 0 denies the Bluetooth permissions and also turns Bluetooth off, yet only
                // the permission row may show, so that row takes the place of the Bluetooth-off
                // row.
                case 0: shadowApp.denyPermissions(PermissionSwitchHelper.runtimeBluetoothPermissions);
                    shadowOf(bluetooth).setEnabled(false); break;
                case 1: shadowOf(bluetooth).setEnabled(false); break;
                case 2: shadowApp.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION); break;
                case 3: shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false); break;
                case 4: shadowApp.denyPermissions(PermissionSwitchHelper.storageOrMediaPermissions); break;
                default: app.getSystemService(WifiManager.class).setWifiEnabled(false);
            }
            fragment.refreshUi();
            assertTrue(shown(root, R.id.main_setup_list));
            for (int other = 0; other < rows.length; other++) {
                // Exactly one row, the one for the current state, is visible in each state.
                assertEquals("state " + row + ", row " + other, other == row, shown(root, rows[other]));
            }
            // Restores every permission and switch before the next state, so each state changes
            // only one thing.
            shadowApp.grantPermissions(Host.PERMISSIONS);
            shadowOf(bluetooth).setEnabled(true);
            shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
            app.getSystemService(WifiManager.class).setWifiEnabled(true);
        }
        // With only the notification permission missing, the setup list stays hidden and the
        // notification card shows instead.
        shadowApp.denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fragment.refreshUi();
        assertFalse(shown(root, R.id.main_setup_list));
        assertTrue("ready but notifications missing: the card", shown(root, R.id.main_notification_card));
    }

    @Test
    public void setupRowsAskFollowSwitchesAndGrants() throws Exception {
        // Denied before the activity is built, so both rows are there on the first draw.
        shadowApp.denyPermissions(PermissionSwitchHelper.runtimeBluetoothPermissions);
        shadowApp.denyPermissions(PermissionSwitchHelper.storageOrMediaPermissions);
        ReadyForMainActivity activity = Host.mainScreen().get();
        View root = mainFragment(activity).getView();
        Host.lastAdvertiseStrategy();

        // The button asks for exactly the runtime Bluetooth permission array.
        root.findViewById(R.id.main_bt_permission_button).performClick();
        assertArrayEquals(PermissionSwitchHelper.runtimeBluetoothPermissions,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowApp.grantPermissions(PermissionSwitchHelper.runtimeBluetoothPermissions);
        int[] granted = new int[PermissionSwitchHelper.runtimeBluetoothPermissions.length];
        // The shadow grant comes first because the callback alone only reports results. The
        // zero-filled array equals PERMISSION_GRANTED for each entry. The row then goes and the
        // advertise strategy becomes 2.
        activity.onRequestPermissionsResult(100, PermissionSwitchHelper.runtimeBluetoothPermissions, granted);
        assertFalse("granted: the row goes", shown(root, R.id.main_bt_permission_row));
        assertEquals("granted: advertising starts", 2, Host.lastAdvertiseStrategy());

        root.findViewById(R.id.main_storage_permission_button).performClick();
        assertArrayEquals(PermissionSwitchHelper.storageOrMediaPermissions,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Three denials are passed back; the row stays and the app's details settings screen is
        // started, as the message says.
        activity.onRequestPermissionsResult(100, PermissionSwitchHelper.storageOrMediaPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(shown(root, R.id.main_storage_row));
        assertEquals("denied for good: the app's settings", "android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Each switch is turned off and then followed by its broadcast. After Host.idle the app's
        // receivers show the three rows without any call to refreshUi.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        Host.idle();
        assertTrue(shown(root, R.id.main_bt_off_row));
        assertTrue(shown(root, R.id.main_wifi_off_row));
        assertTrue(shown(root, R.id.main_location_off_row));

        // Buttons and the actions they start are paired by index. getNextStartedActivity takes
        // each started intent off the queue, so every check sees only the latest click.
        int[] buttons = {R.id.main_bt_enable_button, R.id.main_location_settings_button, R.id.main_wifi_settings_button};
        String[] opened = {BluetoothAdapter.ACTION_REQUEST_ENABLE, "android.settings.LOCATION_SOURCE_SETTINGS",
            "android.settings.WIFI_SETTINGS"};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).performClick();
            assertEquals(opened[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
        // Nothing is broadcast for a permission change, so refreshUi is called by hand to show the
        // location permission row before its button is tapped.
        shadowApp.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mainFragment(activity).refreshUi();
        root.findViewById(R.id.main_location_permission_button).performClick();
        assertArrayEquals(PermissionSwitchHelper.locationPermissions,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        root.findViewById(R.id.main_notification_button).performClick();
        assertArrayEquals(PermissionSwitchHelper.notificationPermissions,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tilesOpenTheirServiceScreensAndShowTheConnectedPc() {
        ReadyForMainActivity activity = Host.mainScreen().get();
        // Each pair holds a tile id and its expected service_type extra. Because getIntExtra
        // defaults to 0, a missing extra fails the check.
        int[][] tiles = {{R.id.main_desktop_tile, 1}, {R.id.main_hotspot_tile, 13}, {R.id.main_float_tool_tile, 2}};
        for (int[] tile : tiles) {
            activity.findViewById(tile[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ReadyForServiceActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(tile[1], intent.getIntExtra("service_type", 0));
        }

        MainIconView desktop = activity.findViewById(R.id.main_desktop_tile);
        // The helper's device and state are set by hand, then pushed through the
        // application-scoped ServiceViewModel that the tile observes. LiveData.setValue on the
        // main thread reaches the resumed tile's observers at once.
        RdpServiceHelper rdp = RdpServiceHelper.getInstance(app);
        rdp.device = new DeviceBean("id");
        rdp.device.setDeviceName("PC-1");
        rdp.connectState = RdpServiceHelper.ConnectState.CONNECTED;
        ServiceViewModel services = new ViewModelProvider(app, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
                .get(ServiceViewModel.class);
        services.progressLiveData.setValue(rdp.connectState);
        // When connected, the first line shows the PC's name and the connected icon is visible.
        assertEquals("PC-1", desktop.binding.firstText.getText().toString());
        assertTrue(desktop.binding.connectedIcon.getVisibility() == View.VISIBLE);
        // Back at IDLE, the first line shows the idle text and the second line keeps the tile's
        // name.
        rdp.connectState = RdpServiceHelper.ConnectState.IDLE;
        services.progressLiveData.setValue(rdp.connectState);
        assertEquals(app.getString(R.string.service_entry_idle), desktop.binding.firstText.getText().toString());
        assertEquals("the tile keeps its name", app.getString(R.string.r4_local_desktop),
                desktop.binding.secondText.getText().toString());
    }

    @Test
    public void pairedListFollowsTheDatabaseAndMarksConnectedPcs() {
        PairedDeviceDao dao = AppDatabase.getInstance(app).getDao();
        ReadyForMainActivity activity = Host.mainScreen().get();
        View root = mainFragment(activity).getView();
        RecyclerView list = root.findViewById(R.id.main_paired_list);
        // With an empty table the placeholder appears after the database's first load.
        await(() -> shown(root, R.id.main_paired_empty));

        PcPeer first = new PcPeer("PC-1");
        PcPeer second = new PcPeer("PC-2");
        dao.insert(new PairedDevice(first.realId, first.key, first.name, 1, first.nonceId, first.sn));
        dao.insert(new PairedDevice(second.realId, second.key, second.name, 2, second.nonceId, second.sn));
        // Waits for both the adapter count and the laid-out children, because the rows are read by
        // child index below.
        await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertFalse(shown(root, R.id.main_paired_empty));

        ServiceViewModel services = new ViewModelProvider(app, ViewModelProvider.AndroidViewModelFactory.getInstance(app))
                .get(ServiceViewModel.class);
        // Putting the first PC's nonceId in fileNamesLiveData marks only that PC as connected in
        // the list.
        services.fileNamesLiveData.setValue(new ArrayList<>(Arrays.asList(first.nonceId)));
        Host.idle();
        // In each row, the disconnect layout shows only for PC-1, and the disconnected view shows
        // exactly when the disconnect layout does not.
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.view_paired_connected_device)).getText().toString();
            boolean connected = shown(row, R.id.layout_paired_device_disconnect);
            assertEquals(name, first.name.equals(name), connected);
            assertEquals(!connected, shown(row, R.id.view_paired_disconnected_device));
        }

        // Deleting both rows empties the adapter and brings the placeholder back.
        dao.deleteByDeviceId(first.realId);
        dao.deleteByDeviceId(second.realId);
        await(() -> list.getAdapter().getItemCount() == 0 && shown(root, R.id.main_paired_empty));
    }

    @Test
    public void unpairFromTheMainScreenForgetsThePcAndTellsIt() throws Exception {
        PcPeer pc = new PcPeer("PC-1");
        // pair stores the PC in the database and sets up the link whose messages are read below.
        pc.pair(app);
        PairedDeviceDao dao = AppDatabase.getInstance(app).getDao();
        assertNotNull(dao.findByDeviceId(pc.realId));
        ReadyForMainActivity activity = Host.mainScreen().get();
        RecyclerView list = mainFragment(activity).getView().findViewById(R.id.main_paired_list);
        await(() -> list.getChildCount() == 1);

        // Tapping the row opens a confirm dialog; confirming closes it, and the row is then
        // removed from the database and the list.
        list.getChildAt(0).performClick();
        Host.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_unpair).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        await(() -> dao.findByDeviceId(pc.realId) == null && list.getAdapter().getItemCount() == 0);

        PcPeer.Msg msg;
        JsonObject unpair = null;
        // Reads messages for up to 5 s each until a flag-0 message carries a JSON data object with
        // cmd 2. next returns null when nothing arrives in time, which ends the loop.
        while (unpair == null && (msg = pc.next(5000)) != null) {
            JsonElement data = msg.flag == 0 ? msg.json().get("data") : null;
            if (data != null && data.isJsonObject() && data.getAsJsonObject().has("cmd")
                    && data.getAsJsonObject().get("cmd").getAsInt() == 2) {
                unpair = data.getAsJsonObject();
            }
        }
        assertNotNull("the PC is told to drop its key", unpair);
        pc.close();
    }

    @Test
    public void aTutorialInAnActivityThatIsNoListenerIgnoresTheFinishTap() {
        // A plain FragmentActivity hosts the tutorial, so tapping skip neither leaves the intro
        // nor finishes the activity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TutorialFragment tutorial = new TutorialFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tutorial).commitNow();
        tutorial.binding.skipText.performClick();
        assertTrue(shown(tutorial.getView(), R.id.tutorial_intro_layout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theSelectedDotCoversItsPageDotInAWideIndicator() {
        ReadyForMainActivity activity = Robolectric.buildActivity(ReadyForMainActivity.class).setup().get();
        ViewPageIndicator indicator = activity.findViewById(R.id.tutorial_indicator);
        // Measures and lays the indicator out at exactly 300 by 20, so its dots have room to
        // spread.
        indicator.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        indicator.layout(0, 0, 300, 20);
        List<Float> dots = new ArrayList<>();
        float[] selected = new float[1];
        // The canvas draws nothing. It records the x of each circle: the selected paint goes into
        // selected, every other paint into dots.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                if (paint == indicator.selectedPaint) {
                    selected[0] = x;
                } else {
                    dots.add(x);
                }
            }
        };
        // For pages 0 and 2, the selected dot's x must equal the x of that page's ordinary dot
        // within 0.01. The list is cleared before each draw, so its index is the dot's order, and
        // at least three ordinary dots must be drawn.
        for (int page : new int[] {0, 2}) {
            indicator.pageChangeCallback.onPageSelected(page);
            dots.clear();
            indicator.onDraw(canvas);
            assertEquals("page " + page, dots.get(page), selected[0], 0.01f);
        }
    }

    @Test
    public void aNullPairedListEmptiesTheShownList() {
        PcPeer pc = new PcPeer("PC-1");
        AppDatabase.getInstance(app).getDao().insert(new PairedDevice(pc.realId, pc.key, pc.name, 1, pc.nonceId, pc.sn));
        ReadyForMainActivity activity = Host.mainScreen().get();
        MainFragment fragment = mainFragment(activity);
        RecyclerView list = fragment.getView().findViewById(R.id.main_paired_list);
        await(() -> list.getAdapter().getItemCount() == 1);
        // An observer built on the fragment gets null directly. The list empties at once and the
        // placeholder shows.
        new PairedDeviceObserver(fragment).onChanged(null);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(shown(fragment.getView(), R.id.main_paired_empty));
    }

    @Test
    public void aDeadDesktopCoreBindingIsUnboundAndBoundAgain() {
        ComponentName core = ComponentName.unflattenFromString(
                "com.motorola.mobiledesktop.core/com.motorola.mobiledesktop.core.MotoDesktopService");
        // The shadow package manager gets the desktop core package, marked as a system app, with
        // its service. Once the access permission is granted and the shadow binds that component
        // to a Binder, the manager's bind succeeds.
        PackageInfo info = new PackageInfo();
        info.packageName = core.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = core.getPackageName();
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(core);
        shadowApp.grantPermissions("com.motorola.permission.ACCESS_DESKTOP");
        shadowApp.setComponentNameAndServiceForBindService(core, new Binder());
        DesktopCoreManager manager = new DesktopCoreManager(app);
        // Idling delivers the service connection, after which bound is true.
        Host.idle();
        assertTrue(manager.bound);

        // A died binding makes the manager unbind that same connection and then bind again, which
        // sets bound once the looper is idled.
        manager.connection.onBindingDied(core);
        assertTrue("the dead binding is dropped", shadowApp.getUnboundServiceConnections().contains(manager.connection));
        Host.idle();
        assertTrue("bound again", manager.bound);
    }
}
