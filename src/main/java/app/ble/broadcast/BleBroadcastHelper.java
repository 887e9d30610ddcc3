/*
 * Builds the 16-byte value this phone broadcasts over BLE, resolves received values back to paired
 * device ids, and schedules a 30-minute alarm broadcast. A persistent random 16-byte device id,
 * kept Base64-encoded in shared preferences, is hashed with SHA-256 together with an 8-byte random
 * nonce. The broadcast value is that nonce followed by the first 8 hash bytes. A receiver repeats
 * the hash for each paired device's id with the received nonce and caches every match in a static
 * map. The nonce is created once and reused while currentNonce stays non-null.
 */
package app.ble.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import app.ble.common.LogHelper;
import app.db.PairedDevice;
import app.util.AppLog;
import app.util.CommonUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BleBroadcastHelper {

    /**
     * Maps the Base64 text of a received broadcast value to the paired device id it resolved to.
     * findClientDeviceId fills it and removeCacheClientDeviceId prunes it; both are synchronized
     * on the class.
     */
    public static HashMap<String, String> clientDeviceIds = new HashMap<>();

    /**
     * Nonce shared by every broadcast value this process builds, created lazily by
     * getCurrentNonceDeviceIdBytes and kept while non-null.
     */
    public static byte[] currentNonce = null;

    public static String encodeBase64(byte[] key) {
        // With Base64.NO_WRAP, equal bytes always encode to the same single-line string,
        // usable as a map key.
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String key) {
        return Base64.decode(key, Base64.NO_WRAP);
    }

    /**
     * Request code 0 and the same package-scoped action give an equal PendingIntent on every call,
     * so the cancel calls below reach the alarm set earlier. FLAG_IMMUTABLE is required for new
     * PendingIntents on recent Android versions.
     */
    public static PendingIntent createChangeDeviceIdIntent(Context context) {
        Intent intent = new Intent("com.motorola.zenvetra.action_change_broadcast_device_id")
                .setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Takes the Base64 text of a received value and resolves it through findClientDeviceId, giving
     * null when no paired device matches.
     */
    public static String getClientDeviceId(String clientNonceDeviceId,
                                           List<PairedDevice> pairedDevices) {
        byte[] clientNonceDeviceIdBytes = decodeBase64(clientNonceDeviceId);
        AppLog.debug("BleBroadcastHelper", "getClientDeviceId:" + clientNonceDeviceIdBytes);
        return findClientDeviceId(clientNonceDeviceIdBytes, pairedDevices);
    }

    /**
     * Tries the cache first, then recomputes each paired device's broadcast value with the
     * received nonce. Example: received bytes are N (8 bytes) then H (8 bytes); for paired id D,
     * buildBroadcastBytes(D, N) gives N plus the first 8 bytes of SHA-256(D followed by N), and D
     * is chosen only if all 16 bytes are equal. Only hits are cached, so an unknown value rescans
     * the whole list on each call.
     */
    public static synchronized String findClientDeviceId(byte[] clientNonceDeviceIdBytes,
                                     List<PairedDevice> pairedDevices) {
        AppLog.debug("BleBroadcastHelper", "getClientDeviceId:" + clientDeviceIds);
        String clientNonceDeviceId = encodeBase64(clientNonceDeviceIdBytes);
        AppLog.debug("BleBroadcastHelper", "clientNonceDeviceId:" + clientNonceDeviceId);
        String clientDeviceId = clientDeviceIds.get(clientNonceDeviceId);
        AppLog.debug("BleBroadcastHelper", "clientDeviceId:" + clientDeviceId);
        if (!TextUtils.isEmpty(clientDeviceId)) {
            return clientDeviceId;
        }

        // The nonce is the first 8 bytes of the received value, mirroring the layout
        // buildBroadcastBytes writes.
        byte[] clientNonce = Arrays.copyOfRange(clientNonceDeviceIdBytes, 0, 8);

        for (PairedDevice pairedDevice : pairedDevices) {
            String deviceId = pairedDevice.deviceId;
            byte[] deviceIdBytes = decodeBase64(deviceId);
            byte[] clientNonceDeviceIdBytesPaired = buildBroadcastBytes(deviceIdBytes, clientNonce);
            if (Arrays.equals(clientNonceDeviceIdBytes, clientNonceDeviceIdBytesPaired)) {
                AppLog.debug("BleBroadcastHelper", "find deviceId in paired devices:" + pairedDevice);
                // The key is the whole Base64 value, so the same device broadcasting with a new
                // nonce becomes a new cache key.
                clientDeviceIds.put(clientNonceDeviceId, deviceId);
                return deviceId;
            }
        }

        return null;
    }

    /**
     * Returns this phone's current broadcast value: the device id from getDeviceId hashed with the
     * shared nonce.
     */
    public static byte[] getCurrentNonceDeviceIdBytes(Context context) {
        LogHelper.logInfo(TAG, "getCurrentNonceDeviceIdBytes sCurrentNonce:" + currentNonce);
        String deviceId = getDeviceId(context);
        byte[] deviceIdBytes = decodeBase64(deviceId);

        if (currentNonce == null) {
            currentNonce = generateNonce();
        }
        return buildBroadcastBytes(deviceIdBytes, currentNonce);
    }

    /**
     * Drops every cache entry whose value is the given device id. Keys are collected first and
     * removed after the loop, because removing from the map while iterating its key set would
     * throw ConcurrentModificationException.
     */
    public static synchronized void removeCacheClientDeviceId(String deviceId) {
        ArrayList<String> keys = new ArrayList<>();
        Set<String> keySet = clientDeviceIds.keySet();
        for (String key : keySet) {
            String deviceIdCache = clientDeviceIds.get(key);
            if (deviceIdCache.equals(deviceId)) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            clientDeviceIds.remove(key);
        }
        AppLog.debug("BleBroadcastHelper", "removeCacheClientDeviceId:" + clientDeviceIds);
    }

    /**
     * Hashes deviceIdBytes followed by the nonce with SHA-256. It returns the nonce plus the first
     * 8 hash bytes, which is 16 bytes for an 8-byte nonce. A shorter nonce leaves trailing zero
     * bytes. A longer one overflows the 16-byte buffer, and that exception, like any other here,
     * is logged and null is returned.
     */
    public static byte[] buildBroadcastBytes(byte[] deviceIdBytes, byte[] nonce) {
        try {
            ByteBuffer hashInput = ByteBuffer.allocate(deviceIdBytes.length + nonce.length);
            hashInput.put(deviceIdBytes);
            hashInput.put(nonce);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(hashInput.array());

            // 8-byte nonce followed by the first 8 bytes of the hash
            ByteBuffer nonceDeviceIdBytes = ByteBuffer.allocate(16);
            nonceDeviceIdBytes.put(nonce);
            nonceDeviceIdBytes.put(Arrays.copyOfRange(hash, 0, 8));

            return nonceDeviceIdBytes.array();
        } catch (Exception e) {
            LogHelper.logInfo(TAG, "getBroadcastBytes exception:" + e.toString());
        }
        return null;
    }

    /**
     * Eight bytes from SecureRandom; findClientDeviceId relies on this length when it slices the
     * nonce off a received value.
     */
    public static byte[] generateNonce() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] nonce = new byte[8];
        secureRandom.nextBytes(nonce);
        LogHelper.logInfo(TAG, "getNonce len:" + nonce.length + ", nonce:" + encodeBase64(nonce));
        return nonce;
    }

    /**
     * Reads the persistent device id and, on first use, creates 16 random bytes and stores them as
     * Base64. commit() writes synchronously, so the id is saved before it is returned and later
     * calls read the same value.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences p = context.getSharedPreferences(MOTO_DESKTOP, Context.MODE_PRIVATE);
        String deviceId = p.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            byte[] random16Bytes = generateRandom16Bytes();
            deviceId = encodeBase64(random16Bytes);

            SharedPreferences.Editor editor = context.getSharedPreferences(MOTO_DESKTOP, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.commit();
        }
        LogHelper.logInfo(TAG, "getDeviceId:" + deviceId);
        return deviceId;
    }

    public static byte[] generateRandom16Bytes() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] random16Bytes = new byte[16];
        secureRandom.nextBytes(random16Bytes);
        LogHelper.logInfo(TAG, "getRandom16Bytes len:" + random16Bytes.length + ", random16Bytes:" + random16Bytes);
        return random16Bytes;
    }

    /**
     * RTC_WAKEUP with setAndAllowWhileIdle lets the alarm wake the device and fire even while it
     * is idle; the alarm fires once and is not made repeating here.
     */
    public static void startChangeDeviceIdAlarm(Context context) {
        AppLog.debug("BleBroadcastHelper", "startChangeDeviceIdAlarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createChangeDeviceIdIntent(context);
        alarmManager.cancel(pendingIntent);
        // 1800000 ms is 30 minutes; cancelling first replaces a pending
        // alarm instead of adding one.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + 1800000L, pendingIntent);
    }

    public static void cancelChangeDeviceIdAlarm(Context context) {
        AppLog.debug("BleBroadcastHelper", "cancelChangeDeviceIdAlarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createChangeDeviceIdIntent(context);
        alarmManager.cancel(pendingIntent);
    }

    private static final String TAG = "BleBroadcastHelper";

    /**
     * Preference key and file name under which getDeviceId keeps the Base64 device id.
     */
    private static final String KEY_DEVICE_ID = "device_id";

    private static final String MOTO_DESKTOP = "mobile_desktop";

    /**
     * Base64 form of the current broadcast value, the same text form getClientDeviceId accepts on
     * the receiving side.
     */
    public static String getNonceDeviceId(Context context) {
        byte[] bytes = getCurrentNonceDeviceIdBytes(context);
        String nonceDeviceId = encodeBase64(bytes);
        LogHelper.logInfo(TAG, "getNonceDeviceId:" + nonceDeviceId);
        return nonceDeviceId;
    }

    /**
     * Describes this phone to a PC, the same text the GATT messages carry.
     */
    public static String getLocalDeviceInfo(Context context) {
        return CommonUtils.getDeviceInfo(context);
    }

    /**
     * Ten random letters and digits, for a serial of this app's own when the phone gives none.
     */
    public static String getSerialSuffix(Context context) {
        return CommonUtils.randomAlphanumeric(10);
    }
}
