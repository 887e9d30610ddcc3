/*
 * Gathers the static helpers that identify this phone and gate its scan. Both id getters end in
 * BleBroadcastHelper.getDeviceId. The permission array is picked once, when the class loads, from
 * the running API level. JsonCallback is the hook through which QR payloads are delivered.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import app.ble.broadcast.BleBroadcastHelper;
import app.zenvetra.PermissionSwitchHelper;

import org.json.JSONObject;

/**
 * This phone's ids as the PC sees them, the permissions the nearby-device scan needs, and the
 * callbacks that receive the JSON the QR codes are drawn from.
 */
public class DeviceIdUtils {

    /** Keys of the QR payload that identify this phone's server to the PC. */
    public static final String[] KEYS = new String[]{"deviceId", "fp", "token", "wsPort"};

    /**
     * Needed to scan for nearby PCs: the runtime Bluetooth permissions from API 31, fine location
     * before.
     */
    public static final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PermissionSwitchHelper.runtimeBluetoothPermissions
            : PermissionSwitchHelper.locationPermissions;

    /** Receives a QR payload once the server info is known. */
    public interface JsonCallback {
        void onResult(JSONObject json);
    }

    /** The stored Base64 id of this phone, created on first use. */
    public static String getDeviceId(Context context) {
        return BleBroadcastHelper.getDeviceId(context);
    }

    /** The id this phone pairs under; the PC stores it with the phone's key. */
    public static String getPairingId(Context context) {
        // Returns exactly what getDeviceId returns, so the pairing id and the device id are always
        // the same string.
        return getDeviceId(context);
    }
}
