/*
 * Produces the identity data this phone advertises: a display name, a device type code, a
 * fixed-width UTF-8 name field and a persistent 16-digit hex id. getDeviceNameBytes pads or
 * shortens the name to a byte budget and ends a shortened name with a tab. decodeName strips the
 * zero padding on the receiving side. startReadyForAdvertise takes the 16-byte broadcast value
 * from BleBroadcastHelper and passes it, with a strategy number, to the BLE service through an
 * explicit intent.
 */
package app.ble.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.ble.common.LogHelper;
import app.remote.decoder.DeviceUtils;
import app.util.CommonUtils;

import com.motorola.bleservice.MotoBleService;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class DeviceNameUtils {

    private static final short DEVICE_TYPE_DEFAULT = 1;
    private static final short DEVICE_TYPE_ARC = 7;

    /**
     * Uses the user-set name from global settings, falling back to the build model. The "T_"
     * prefix is added when CommonUtils reports the desktop app as installed.
     */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (name == null) {
            name = Build.MODEL;
        }

        if (CommonUtils.isMobileDesktopInstalled(context)) {
            name = "T_" + name;
        }
        LogHelper.logInfo(TAG, "name:" + name);
        return name;
    }

    /**
     * Returns 7 for devices DeviceUtils reports as Arc, otherwise 1.
     */
    public static short getDeviceTypeCode(Context context) {
        if (DeviceUtils.isArcDevice(context)) {
            return DEVICE_TYPE_ARC;
        }
        return DEVICE_TYPE_DEFAULT;

    }

    /**
     * A name that fits is zero-padded to maxByteCount. A longer name is cut to a code-point prefix
     * of at most maxByteCount - 1 UTF-8 bytes, then a tab is appended and the result is padded.
     */
    public static byte[] getDeviceNameBytes(Context context, int maxByteCount) {
        String name = getDeviceName(context);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);

        if (nameBytes.length == maxByteCount) {
            return nameBytes;
        } else if (nameBytes.length < maxByteCount) {
            // Need to pad with 0s
            return padBytes(nameBytes, maxByteCount);
        } else {
            // Need to extract the "subname" that meets the length of constraint.
            // The way we do this is by summing the bytes that each code point requires.
            int codePointCount = name.codePointCount(0, name.length());
            StringBuilder subname = new StringBuilder();
            int totalByteOfNameSoFar = 0;
            for (int i = 0; i < codePointCount; i++) {
                int nextIndex = i + 1;
                int index = name.offsetByCodePoints(0, i);
                int nextIndexOffset = name.offsetByCodePoints(0, nextIndex);

                int codePoint = name.codePointAt(index);
                String codePointString = "";
                if (nextIndexOffset <= name.length()) {
                    codePointString = name.substring(index, nextIndexOffset);
                }

                // Byte cost follows UTF-8: below 0x80 one byte, below 0x800 two, below 0x10000
                // three, otherwise four. The running total only grows, so once a code point is
                // skipped every later one is skipped too, and the kept text is always a prefix.
                if (codePoint < (1 << 7)) {
                    totalByteOfNameSoFar = totalByteOfNameSoFar + 1;
                } else if (codePoint < (1 << 11)) {
                    totalByteOfNameSoFar = totalByteOfNameSoFar + 2;
                } else if (codePoint < (1 << 16)) {
                    totalByteOfNameSoFar = totalByteOfNameSoFar + 3;
                } else {
                    totalByteOfNameSoFar = totalByteOfNameSoFar + 4;
                }

                // Example: "Café" with maxByteCount 4 sums 1, 2 and 3 for "Caf", all within 3. "é"
                // brings the total to 5 and is dropped, giving "Caf\t", exactly 4 bytes.
                if (totalByteOfNameSoFar <= maxByteCount - 1) {
                    // Need to leave at least 1 byte for the tab character.
                    subname.append(codePointString);
                }
            }

            // Add the tab character
            subname.append("\t");

            String newName = subname.toString();
            LogHelper.logInfo(TAG, "sub deviceName:" + newName);

            byte[] result = newName.getBytes(StandardCharsets.UTF_8);
            // Fallback when the shortened text still exceeds the budget, as with maxByteCount 0,
            // where the tab alone is one byte too many. padBytes then returns the longer array
            // unchanged.
            if (result.length > maxByteCount) {
                LogHelper.logDebug(TAG, "extractSubname error ");
                result = "MotoDevice".getBytes(StandardCharsets.UTF_8);
            }

            return padBytes(result, maxByteCount);
        }
    }

    /**
     * Never truncates: an input at least maxByteCount long is returned as is. Otherwise a new
     * array of maxByteCount bytes holds the input at the front, and the rest stays zero, which
     * Java already gives new arrays.
     */
    public static byte[] padBytes(byte[] byteArray, int maxByteCount) {
        byte[] paddedByteArray;
        int actualLength = byteArray.length;
        if (actualLength >= maxByteCount) {
            return byteArray;
        } else {
            paddedByteArray = new byte[maxByteCount];
            System.arraycopy(byteArray, 0, paddedByteArray, 0, actualLength);
            for (int i = actualLength; i < maxByteCount; i++) {
                paddedByteArray[i] = 0;
            }
        }
        return paddedByteArray;
    }

    private static final String TAG = "MotoBleDeviceUtils";

    /**
     * Returns a 16-character uppercase hex id stored in preferences, created once from a Random
     * seeded with the current time. Long.toHexString gives 1 to 16 digits for the signed long, so
     * short results are left-filled with zeros; 0xABC becomes 0000000000000ABC. Negative values
     * already give 16 digits.
     */
    public static String getOrCreateDeviceId64(Context context) {
        String preferenceName = "moto_ble_preference";
        String KEY_ID_64_DEVICE = "device_id_64";
        SharedPreferences p = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        String value = p.getString(KEY_ID_64_DEVICE, "");

        if (TextUtils.isEmpty(value)) {
            Random r = new Random(System.currentTimeMillis());
            long long64InDecimal = r.nextLong();
            LogHelper.logWarn(TAG, " generateUnsigned64DeviceId:" + long64InDecimal);
            String long64InString = Long.toHexString(long64InDecimal);
            int size = long64InString.length();
            if (16 != size) {
                if (size > 16) {
                    LogHelper.logDebug(TAG, "addPaddingToString deviceId error:" + long64InString);
                    long64InString = long64InString.substring(0,16);
                } else {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < 16 - size; i++) {
                        sb.append("0");
                    }
                    long64InString = sb.append(long64InString).toString();
                }
            }
            value = long64InString.toUpperCase();
            LogHelper.logWarn(TAG, " getRandom64StringDeviceId:" + value);
            SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName,
                    Context.MODE_PRIVATE).edit();
            editor.putString(KEY_ID_64_DEVICE, value);
            editor.commit();
        }
        LogHelper.logInfo(TAG, " getRandom64StringDeviceId:" + value);
        return value;
    }

    /**
     * Removes trailing zero bytes, undoing padBytes. Interior zeros and the tab separator are
     * kept, and an empty or all-zero input gives an empty array.
     */
    public static byte[] decodeName(byte[] original) {
        int length = original.length;
        int trimmedLength = length;

        for (int i = length - 1; i >= 0; i--) {
            if (original[i] == 0) {
                trimmedLength--;
            } else {
                break;
            }
        }

        // Trim array.
        byte[] trimmed = new byte[trimmedLength];
        System.arraycopy(original, 0, trimmed, 0, trimmedLength);
        return trimmed;
    }


    /**
     * Sends the current broadcast value and the strategy to the BLE service as intent extras. A
     * value whose length is not 16 bytes stops the call before any intent is sent.
     */
    public static void startReadyForAdvertise(Context context, int strategy) {
        byte[] deviceId = BleBroadcastHelper.getCurrentNonceDeviceIdBytes(context);
        LogHelper.logInfo(TAG, "startReadyForAdvertise deviceId:" + BleBroadcastHelper.encodeBase64(deviceId));
        if (deviceId != null && deviceId.length != 16) {
            LogHelper.logDebug(TAG, "startReadyForAdvertise failed deviceId in advertisement must be 16 bytes length:" + deviceId.length);
            return;
        }
        Intent intent = new Intent();
        intent.setPackage("com.motorola.zenvetra");
        intent.setClassName("com.motorola.zenvetra", MotoBleService.class.getName());
        intent.putExtra("readyfor_advertise_strategy", strategy);
        intent.putExtra("readyfor_device_id",deviceId);
        // System packages use startService. Other packages use startForegroundService, which
        // Android requires to start a service from the background on API 26 and later, and its
        // failure is logged rather than thrown.
        if (CommonUtils.isSystemPackage(context.getApplicationContext(),context.getPackageName())) {
            context.startService(intent);
        } else {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                LogHelper.logWarn(TAG, "startForegroundService exception: " + e);
            }
        }
    }

}
