package com.motorola.zenvetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.motorola.bleservice.MotoBleService;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.conscrypt.Conscrypt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric does not do by itself: the TLS provider under the name the app
 * asks for, the granted permissions and Bluetooth of a set-up phone, the app's bound BLE service,
 * and the services the app starts.
 */
public final class Host {
    public static final String[] PERMISSIONS = {
        "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE", "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS",
        "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
        "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"};

    public static final Map<Class<?>, Service> services = new HashMap<>();

    private Host() {}

    /** Registers Conscrypt as "AndroidOpenSSL", grants the permissions and binds MotoBleService. */
    public static Application setUp() {
        if (Security.getProvider("AndroidOpenSSL") == null) {
            Security.insertProviderAt(Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build(), 1);
        }
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MotoBleService ble = (MotoBleService) service(MotoBleService.class);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, MotoBleService.class), ble.onBind(new Intent(app, MotoBleService.class)));
        return app;
    }

    /** The one instance of a service of the app, created on first use. */
    public static Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    /** Runs onStartCommand for each service the app started since the last call, then idles. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
