/*
 * Static helpers used across the app: permission checks, visibility and file-transfer switches
 * kept in SharedPreferences, paired-device lookups through the app database, local IP discovery,
 * random strings, package queries, and intents that open system screens. The visibility switch and
 * policy share the "readyfor_assist" file, and startBleAdvertiseIfVisible reads the switch before
 * it reads the policy. isPrc is read once through reflection and is also the default for the
 * file-transfer switch. On devices where isArcDevice is true, the IP address comes from a getprop
 * call instead of the Wi-Fi int.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.ble.broadcast.BleBroadcastHelper;
import app.ble.broadcast.DeviceNameUtils;
import app.db.PairedDevice;
import app.zenvetra.PermissionSwitchHelper;
import app.remote.decoder.DeviceUtils;

import com.motorola.zenvetra.db.AppDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CommonUtils {

    /**
     * Evaluated once when the class initializes and fixed for the rest of the process; a failed
     * lookup makes it false.
     */
    public static final boolean isPrc = readIsPrcProperty();
    public static String logTag = "RFA";
    public static String cachedIpAddress;
    /** Read by callers that only need this class loaded; both flags are fixed. */
    public static final boolean ENABLED = true;
    public static final boolean isAutomotive = false;
    /** This device's serial, resolved once by OkBean and kept for the process. */
    public static String sDeviceSn;
    /** Serials this app generates start with it; a cached serial file is trusted only then. */
    public static String snPrefix = "RFA";

    /** Describes this phone in the GATT messages it sends: maker and model. */
    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The permissions a file send needs: the storage or media ones. */
    public static boolean checkPermissions(Context context) {
        return hasRequiredPermissions(context);
    }

    // Static method to check if a permission is granted
    public static boolean isPermissionGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as false, and each check is logged.
        boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

        AppLog.debug("CommonUtils", "p:" + permission + " result:" + granted);

        return granted;
    }

    /**
     * On isArcDevice devices the folder is Documents/download/readyfor under public external
     * storage; elsewhere it is the relative path "sdcard/download/readyfor". openDownloadFolder
     * opens these same two locations.
     */
    public static String getDownloadDir(Context context) {
        if (DeviceUtils.isArcDevice(context)) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath()
                    + "/download/readyfor";
        } else {
            return "sdcard/download/readyfor";
        }
    }

    /**
     * Runs getprop for the host address property and returns the first line of its output. Returns
     * "" when the process cannot start. readLine gives null if getprop prints nothing, so the
     * result can be null. The process is destroyed on every path.
     */
    public static String getLocalIpFromProp() {
        String ip = "";
        Process localProcess = null;
        BufferedReader bufferedReader = null;
        try {
            localProcess =
                    new ProcessBuilder()
                            .command(
                                    "/system/bin/getprop", "arc.net.ipv4.host_address")
                            .start();
            if (localProcess == null) {
                return ip;
            }
            bufferedReader =
                    new BufferedReader(new InputStreamReader(localProcess.getInputStream()));

            try {
                ip = bufferedReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // This close sits inside the outer try, so a close failure is caught below and
                // resets ip to "" even after a successful read.
                bufferedReader.close();
            }
        } catch (IOException e) {
            AppLog.debug("CommonUtils", "error: " + e);
            ip = "";
        } finally {
            if (localProcess != null) {
                localProcess.destroy();
            }
        }

        return ip;
    }

    /**
     * Loads every stored paired device and lets BleBroadcastHelper map the scanned deviceId to a
     * stored client id.
     */
    public static String getPairedDeviceId(Context context, String deviceId) {
        List<PairedDevice> deviceList = getPairedDevices(context);
        return BleBroadcastHelper.getClientDeviceId(deviceId, deviceList);
    }

    // Method to get the device visible policy from shared preferences
    public static int getDeviceVisiblePolicy(Context context) {
        // Defaults to 2 when no policy is stored; setDeviceVisiblePolicy writes this same key in
        // this same file.
        return context.getSharedPreferences("readyfor_assist", Context.MODE_PRIVATE)
                .getInt("device_visible_policy", 2);
    }

    public static boolean isFileTransferEnabled(Context context) {
        // With no stored switch, file transfer defaults to isPrc, so it starts enabled only where
        // that property is true.
        return context.getSharedPreferences("sp_file_download", Context.MODE_PRIVATE)
                .getBoolean("file_transfer_switch", isPrc);
    }

    // Method to check if the device is visible from shared preferences
    public static boolean isDeviceVisible(Context context) {
        // Defaults to true, so a device that never changed the switch is visible to
        // startBleAdvertiseIfVisible.
        return context.getSharedPreferences("readyfor_assist", Context.MODE_PRIVATE)
                .getBoolean("device_visible_switch", true);
    }

    public static void setDeviceVisiblePolicy(Context context, int policy) {
        AppLog.debug("CommonUtils", "setDeviceVisiblePolicy:" + policy);

        SharedPreferences preferences =
                context.getSharedPreferences("readyfor_assist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("device_visible_policy", policy);

        // commit writes synchronously on the calling thread, so a later getDeviceVisiblePolicy
        // call sees the new value; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Requires every entry in the storage-or-media list; checkAllPermissions stops at the first
     * missing one.
     */
    public static boolean hasRequiredPermissions(
            Context context) {
        return checkAllPermissions(
                context,
                PermissionSwitchHelper.storageOrMediaPermissions);
    }

    /**
     * A device counts as paired only when two steps succeed: the scanned id maps to a stored
     * client id, and the database holds a non-empty secret key for that id. An id that does not
     * map skips the key lookup and reports false.
     */
    public static boolean isDevicePaired(
            Context context, String deviceId) {
        String clientDeviceId =
                getPairedDeviceId(context, deviceId);

        String secretKey = "";
        if (!TextUtils.isEmpty(clientDeviceId)) {
            secretKey =
                    AppDatabase.getInstance(context)
                            .getDao()
                            .getSecretKey(clientDeviceId);
        }
        boolean paired = !TextUtils.isEmpty(secretKey);

        AppLog.debug("CommonUtils", deviceId + " isPaired: " + paired);

        return paired;
    }

    public static List<PairedDevice> getPairedDevices(Context context) {
        return AppDatabase.getInstance(context).getDao().getAll();
    }

    /**
     * Returns "" when Wi-Fi reports address 0 or when any step throws, such as a missing Wi-Fi
     * service. On isArcDevice devices the Wi-Fi int only shows that a connection exists, and the
     * address text comes from getLocalIpFromProp.
     */
    public static String getWifiIpAddress(Context context) {
        String address = "";
        try {
            WifiManager wifiMgr =
                    (WifiManager) context.getSystemService("wifi");
            int ipAddr = wifiMgr.getConnectionInfo().getIpAddress();
            if (ipAddr == 0) {
                return address;
            }

            if (DeviceUtils.isArcDevice(context)) {
                address = getLocalIpFromProp();
            } else {
                address =
                        ((ipAddr & 0xFF)
                                + "."
                                + ((ipAddr >> 8) & 0xFF)
                                + "."
                                + ((ipAddr >> 16) & 0xFF)
                                + "."
                                + (ipAddr >> 24 & 0xFF));
            }

            AppLog.debug("CommonUtils", "ip = " + address);

        } catch (Exception e) {
            AppLog.warn("CommonUtils", "getWifiIpAddress error " + e);
            address = "";
        }
        return address;
    }

    /**
     * Picks each of length characters from the 62 letters and digits using SecureRandom; a length
     * of 0 or below yields "".
     */
    public static String randomAlphanumeric(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(chars.length());
            result.append(chars.charAt(index));
        }
        return result.toString();
    }

    /**
     * Returns "" when the package is not found or has no versionName, so callers always get a
     * non-null string.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        PackageInfo packageInfo = null;
        try {
            packageInfo =
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if ((packageInfo != null) && (packageInfo.versionName != null)) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    /**
     * Opens the system screen for this app's draw-over-other-apps permission; a missing handler or
     * any other failure is printed and ignored.
     */
    public static void openOverlaySettings(Context context) {
        Intent localIntent =
                new Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + context.getPackageName()));
        try {
            context.startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a document uri on the primary volume of the external storage provider that matches
     * getDownloadDir's two layouts, and asks for a directory view. Any failure, such as no app
     * handling it, is printed and the method returns.
     */
    public static void openDownloadFolder(Context context) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            String path =
                    "primary:"
                            + (DeviceUtils.isArcDevice(context)
                                    ? "Documents/download/readyfor"
                                    : "download/readyfor");
            intent.setDataAndType(
                    DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", path),
                    "vnd.android.document/directory");

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's system details page; any failure is printed and ignored.
     */
    public static void openAppDetailsSettings(Context context) {
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            context.startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty array returns true. The loop stops at the first denied permission, so later
     * permissions are neither checked nor logged.
     */
    public static boolean checkAllPermissions(Context context, String[] permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                allGranted = false;
                break;
            }
        }

        return allGranted;
    }

    /**
     * Calls SystemProperties.getBoolean by reflection with false as the default; the receiver
     * passed to invoke is ignored because the method is static. Any failure, such as the class or
     * method being absent, logs a warning and returns false.
     */
    public static boolean readIsPrcProperty() {
        boolean ret = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            ret =
                    (Boolean)
                            clazz.getMethod(
                                            "getBoolean",
                                            String.class,
                                            boolean.class)
                                    .invoke(clazz, "ro.product.is_prc", Boolean.FALSE);
        } catch (Exception e) {
            AppLog.warn("CommonUtils",
                    "Exception while getBooleanProperty:" + e.toString());
        }
        return ret;
    }

    /**
     * True only when the package manager knows the named package. NameNotFoundException, or a null
     * package manager, gives false and logs a warning.
     */
    public static boolean isMobileDesktopInstalled(Context context) {
        boolean isInstalled = false;
        try {
            context.getPackageManager().getApplicationInfo("com.motorola.mobiledesktop", 0);
            isInstalled = true;

            AppLog.debug("CommonUtils", "isAppInstalled true:com.motorola.mobiledesktop");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            AppLog.warn("CommonUtils", "isAppInstalled false:" + e);
        }
        return isInstalled;
    }

    /**
     * Decodes the deviceId, rebuilds broadcast bytes from the decoded token and the first 8 bytes
     * of that id, and compares the result with the whole decoded id. If either argument is null,
     * it returns false without decoding.
     */
    public static boolean isSameDevice(String deviceId, String token) {
        boolean isSame = false;
        if (deviceId != null && token != null) {
            byte[] decodedDevice = BleBroadcastHelper.decodeBase64(deviceId);
            // copyOfRange pads with zero bytes when the decoded id is shorter than 8 bytes.
            byte[] deviceToken = Arrays.copyOfRange(decodedDevice, 0, 8);
            byte[] decodedToken = BleBroadcastHelper.decodeBase64(token);
            byte[] combinedToken =
                    BleBroadcastHelper.buildBroadcastBytes(decodedToken, deviceToken);
            isSame = Arrays.equals(decodedDevice, combinedToken);
            AppLog.debug("CommonUtils", "isSameDevice: " + isSame);
        }
        return isSame;
    }


    /**
     * True for preinstalled packages and for updated preinstalled ones; an unknown package or a
     * missing ApplicationInfo gives false.
     */
    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo =
                    context.getApplicationContext()
                            .getPackageManager()
                            .getPackageInfo(packageName, 0)
                            .applicationInfo;
            if (applicationInfo == null) {
                return false;
            }

            int flags = applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                AppLog.debug("CommonUtils", "isSystemPackage true:" + packageName);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.debug("CommonUtils", "isSystemPackage false NameNotFoundException:" + packageName);
        }
        AppLog.debug("CommonUtils", "isSystemPackage false:" + packageName);

        return false;
    }

    /**
     * Advertises with the stored policy only when the visibility switch is on; otherwise it does
     * nothing.
     */
    public static void startBleAdvertiseIfVisible(Context context) {
        boolean visible = isDeviceVisible(context);

        AppLog.debug("CommonUtils", "startBleAdvertise visible:" + visible);

        if (visible) {
            int policy = getDeviceVisiblePolicy(context);
            DeviceNameUtils.startReadyForAdvertise(context, policy);
        }
    }
}
