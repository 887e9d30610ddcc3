/*
 * Holds the runtime permission sets the app requests, picking older or newer sets by SDK level. It
 * also watches Bluetooth, Wi-Fi and location mode changes. Three inner receivers, which the
 * constructor creates unregistered, react to a settled change by calling notifyRefreshView, and
 * that call tells the listener, a MainFragment, to refresh its UI. hasRequiredPermissions checks
 * only the Bluetooth-related set.
 */
package app.zenvetra;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.common.text.util.StringUtils;
import app.device.connect.ui.MainFragment;
import app.util.AppLog;
import app.util.CommonUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class PermissionSwitchHelper {
    /**
     * Used below TIRAMISU (API 33). It lacks NEARBY_WIFI_DEVICES, which the platform introduced in
     * API 33.
     */
    public static final String[] bluetoothPermissionsLegacy = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
    };
    public static final String[] bluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.NEARBY_WIFI_DEVICES,
    };

    /**
     * Chosen once at class load. For example, API 34 gets the four-entry array and API 31 the
     * three-entry one.
     */
    public static final String[] runtimeBluetoothPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? bluetoothPermissions
            : bluetoothPermissionsLegacy;

    public static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] mediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    /**
     * In the same way, API 33 and above request the per-media-type read permissions, and older
     * levels the generic external storage pair.
     */
    public static final String[] storageOrMediaPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? mediaPermissions : storagePermissions;

    public static final String[] notificationPermissions = new String[]{
            android.Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Null until assigned. notifyRefreshView skips a null listener and otherwise casts it to
     * MainFragment.
     */
    public PermissionListener listener;
    /**
     * The application context is kept instead of the one passed in, so a helper that outlives an
     * activity does not hold on to it.
     */
    public Context context;
    public BluetoothReceiver bluetoothReceiver;
    public LocationReceiver locationReceiver;
    public WifiReceiver wifiReceiver;
    public WifiManager wifiManager;
    public LocationManager locationManager;

    /**
     * The listener must be a MainFragment, or the cast throws ClassCastException. A null
     * listener is skipped.
     */
    public static void notifyRefreshView(PermissionSwitchHelper helper) {
        AppLog.debug("PermissionSwitchHelper", "notifyRefreshView mListener:" + helper.listener);
        if (null != helper.listener) {
            ((MainFragment) helper.listener).refreshUi();
        }
    }

    /**
     * The receivers are only constructed here. Nothing in this class registers them, and their
     * registered flags start false.
     */
    public PermissionSwitchHelper(Context context) {
        this.context = context.getApplicationContext();
        bluetoothReceiver = new BluetoothReceiver();
        locationReceiver = new LocationReceiver();
        wifiReceiver = new WifiReceiver();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }


    public boolean hasRequiredPermissions() {
        // Up to API 30 (R) the Bluetooth runtime permissions do not exist, so the check passes
        // outright. From API 31 on, every entry of the chosen set must be granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return true;
        } else {
            return CommonUtils.checkAllPermissions(this.context, runtimeBluetoothPermissions);
        }
    }

    public class BluetoothReceiver extends BroadcastReceiver {
        /**
         * Starts false. As an AtomicBoolean it can be read or flipped from any thread without
         * extra locking.
         */
        public AtomicBoolean registered = new AtomicBoolean(false);

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as BluetoothAdapter.ERROR, which the switch below ignores.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                StringUtils.logValue("Bluetooth BroadcastReceiver state:", state, "PermissionSwitchHelper");
                // Only the settled OFF and ON states refresh the UI. TURNING_ON and TURNING_OFF
                // fall through the switch, so a single toggle refreshes once instead of at each
                // step.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_ON:
                        notifyRefreshView(PermissionSwitchHelper.this);
                        break;
                }
            }
        }
    }

    public class WifiReceiver extends BroadcastReceiver {
        public AtomicBoolean registered = new AtomicBoolean(false);

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                StringUtils.logValue("wifi BroadcastReceiver state:", state, "PermissionSwitchHelper");
                // Same rule as for Bluetooth: only DISABLED and ENABLED refresh. Transitional and
                // UNKNOWN states do nothing, and a missing extra counts as UNKNOWN.
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLED:
                    case WifiManager.WIFI_STATE_ENABLED:
                        notifyRefreshView(PermissionSwitchHelper.this);
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                }
            }
        }
    }

    public class LocationReceiver extends BroadcastReceiver {
        public AtomicBoolean registered = new AtomicBoolean(false);

        @Override
        public void onReceive(Context context, Intent intent) {
            // No state is read from the broadcast; any location mode change triggers a refresh.
            if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
                notifyRefreshView(PermissionSwitchHelper.this);
            }
        }
    }

    /**
     * Empty marker type; notifyRefreshView accepts only a MainFragment behind it.
     */
    public interface PermissionListener {

    }
}
