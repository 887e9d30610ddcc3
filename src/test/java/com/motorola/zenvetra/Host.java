/*
 * Sets up, for Robolectric tests, the host side of a phone the app expects, then drives and
 * inspects the app during a test. setUp runs first in a test: it installs the TLS provider, routes
 * Room's and LiveData's work to a local pool and the main looper, grants permissions, enables
 * Bluetooth and wires the bound BLE service. Services live in one shared map, so a service the app
 * binds and the same service it starts are the same instance. Between app starts, forgetSingletons
 * drains that pool and clears static singletons so the next Application begins fresh.
 */
package com.motorola.zenvetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import com.motorola.bleservice.MotoBleService;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.conscrypt.Conscrypt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric does not do by itself: the TLS provider under the name the app
 * asks for, the granted permissions and Bluetooth of a set-up phone, the app's bound BLE service,
 * and the services the app starts. The phone's keystore is HostKeyStore, in place before the
 * Application starts.
 */
public final class Host {
    /**
     * Granted all at once in setUp, before any service or activity is created, so the app's
     * permission checks pass on the first try.
     */
    public static final String[] PERMISSIONS = {
        "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE", "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS",
        "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
        "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * One instance per service class, filled lazily by service and emptied by setUp;
     * runStartedServices and the BLE binding both read it, which keeps them on the same object.
     */
    public static final Map<Class<?>, Service> services = new HashMap<>();

    /** Room's and LiveData's background work, on a pool that forgetSingletons waits for. */
    private static final ThreadPoolExecutor io = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {}

    /**
     * Registers Conscrypt as "AndroidOpenSSL", runs Room's and LiveData's background work on the host's pool,
     * grants the permissions and binds MotoBleService.
     */
    public static Application setUp() {
        // Security providers are JVM-wide and outlive a test, so the provider is inserted once; a
        // second insert under the same name would be refused anyway.
        if (Security.getProvider("AndroidOpenSSL") == null) {
            // Position 1 puts it ahead of every other provider, so lookups without a provider name
            // also land on Conscrypt.
            Security.insertProviderAt(Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build(), 1);
        }
        // Each test gets fresh service instances; the ones from the previous test would hold the
        // old Application.
        services.clear();
        Handler main = new Handler(Looper.getMainLooper());
        // Disk work goes to the shared pool, which forgetSingletons can wait on; posts go to the
        // paused main looper and run only when a test idles it.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable runnable) { io.execute(runnable); }
            @Override public void postToMainThread(Runnable runnable) { main.post(runnable); }
            @Override public boolean isMainThread() { return Looper.getMainLooper().isCurrentThread(); }
        });
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(PERMISSIONS);
        // Done before the BLE service is created below, so its onCreate already sees granted
        // permissions and an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MotoBleService ble = (MotoBleService) service(MotoBleService.class);
        // Registers the binder from this very instance, so a bindService call from the app
        // connects to the object that runStartedServices later starts.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, MotoBleService.class), ble.onBind(new Intent(app, MotoBleService.class)));
        return app;
    }

    /** The one instance of a service of the app, created on first use. */
    public static Service service(Class<? extends Service> type) {
        // buildService(...).create() runs onCreate once, on first request; later calls, including
        // those from runStartedServices, return the same object until setUp clears the map.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    /** Runs onStartCommand for each service the app started since the last call, then idles. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Reads started intents until the queue is empty; each one is taken off the queue, so a
        // later call sees only newer starts.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                // Only explicit intents work here, since the target class is read from the
                // component name.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Always passes flags 0 and start id 1, whatever the number of starts; a
                // ClassNotFoundException becomes an IllegalStateException.
                service(type).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** Launches the launcher as after the user has finished its tutorial once: the main screen. */
    public static ActivityController<ReadyForMainActivity> mainScreen() {
        // commit writes synchronously, so the flag is on disk before the activity below reads it;
        // apply could race with onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("readyfor_assist", 0).edit()
                .putBoolean(ReadyForMainActivity.KEY_TUTORIAL_FINISHED, true).commit();
        // setup drives the activity through create, start and resume (and visible), after which
        // the services it started are run.
        ActivityController<ReadyForMainActivity> main = Robolectric.buildActivity(ReadyForMainActivity.class).setup();
        runStartedServices();
        return main;
    }

    /** Waits for GlobalApp's executor; gives the advertising strategy of the last start of MotoBleService, or -1. */
    public static int lastAdvertiseStrategy() throws Exception {
        ((com.motorola.zenvetra.application.GlobalApp) RuntimeEnvironment.getApplication()).executor.submit(() -> { }).get();
        // Stays -1 when no MotoBleService start is queued or its intent lacks the extra.
        int strategy = -1;
        Intent intent;
        // Drains every queued start, not just MotoBleService's, so these starts are gone for
        // runStartedServices; the last matching intent wins.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MotoBleService.class.getName())) {
                strategy = intent.getIntExtra("readyfor_advertise_strategy", -1);
            }
        }
        return strategy;
    }

    /**
     * Waits up to timeoutMs of real time for the condition, while the main looper runs and its
     * clock moves 10 ms a turn.
     */
    public static void await(long timeoutMs, java.util.function.BooleanSupplier condition) {
        // Wall-clock deadline: with timeoutMs 1000 the loop gets roughly 100 turns of 10 ms sleep,
        // and the looper clock moves about 1 s with them.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            // Moving the looper clock lets delayed posts and timeouts in the app fire, while the
            // real sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Forgets the process-wide singletons (a static field of the class's own type), which outlive a test in
     * Robolectric's shared class loader, so the next test's Application builds its own: call it from @BeforeClass
     * and @After of a class whose tests start the app more than once. It first waits for the background
     * work of Room and LiveData, so that no value is posted to the next test's main looper.
     */
    public static void forgetSingletons() {
        // Waits at most 5 s for the pool; after that it carries on regardless.
        long end = System.currentTimeMillis() + 5000;
        // Both checks are needed: a task taken from the queue is already active, and a queued one
        // is not yet.
        while ((io.getActiveCount() > 0 || !io.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        Class<?>[] types = {app.connect.service.RdpServiceHelper.class, app.connect.service.HotspotServiceHelper.class,
            app.connect.service.FileExServiceHelper.class, app.connect.service.RemoteClipboardManager.class,
            app.connectivity.MotoConnectivityManager.class, com.motorola.zenvetra.connectivity.MotoWebSocketManager.class,
            com.motorola.zenvetra.connectivity.MotoWifiDirectMgr.class, app.mdns.gatt.MdnsManager.class,
            app.device.BleServiceManager.class, app.device.DiscoveryManager.class, app.device.DeviceRegistry.class,
            app.device.DesktopCoreManager.class, app.device.FileTransferNotifier.class, ble.gatt.BleGattManager.class,
            app.ble.broadcast.BleManagerHolder.class,
            app.util.WifiUtils.class, app.util.WifiSession.class, app.util.ScanRecoveryHelper.class,
            app.remote.decoder.RdpAuthSession.class, app.remote.decoder.Log2Files.class, com.motorola.zenvetra.db.AppDatabase.class,
            androidx.localbroadcastmanager.content.LocalBroadcastManager.class};
        try {
            for (Class<?> type : types) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    // Only fields whose declared type is exactly the class are cleared; a field
                    // typed as a supertype or interface stays set.
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Static state outside the listed classes, reset by hand to the state of a process with no
        // activity shown.
        com.motorola.zenvetra.application.GlobalApp.inForeground = false;
        com.motorola.zenvetra.application.GlobalApp.currentActivityRef = null;
    }
}
