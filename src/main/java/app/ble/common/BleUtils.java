/*
 * Provides hex formatting for byte arrays and a check that the runtime Bluetooth permissions are
 * granted.
 */
package app.ble.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtils {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, and the divider follows every
     * byte, including the last. Example: {0x1F, 0xA0} with ":" gives "1F:A0:". Null bytes give
     * null.
     */
    public static String toHex(byte[] bytes, String divider) {
        if (bytes == null) {
            return null;
        }
        final int dividerLength = divider.length();
        final StringBuilder ret = new StringBuilder(bytes.length * (2 + dividerLength));
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xf drops the sign bits that >> copies into negative bytes, so 0xA0 gives
            // index 10, 'A'.
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0xf]);
            ret.append(HEX_DIGITS[bytes[i] & 0xf]);
            if (dividerLength > 0) {
                ret.append(divider);
            }
        }
        return ret.toString();
    }

    /**
     * Android 11 (API 30) and earlier have no runtime BLUETOOTH_CONNECT, ADVERTISE or SCAN
     * permissions, so true is returned there; later versions need all three granted.
     */
    public static boolean hasBlePermissions(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return true;
        }
        int connect = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        int advertise = context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE);
        int scan = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        if (connect != PackageManager.PERMISSION_GRANTED
                || advertise != PackageManager.PERMISSION_GRANTED
                || scan != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }
}
