/*
 * Builds an "OK" reply payload for a device. The payload holds the device id, service id 0 and a
 * nested Data record: version 1, command 0, the token "OK", a paired flag, a Device record and a
 * fixed map of service versions. The Data constructor also resolves the device serial. It checks a
 * static cache first, then shared preferences, then the Android id, then a marker file in
 * Downloads, and generates a new serial only when all of those are empty. Whatever it finds it
 * writes back to both the static cache and preferences, so later payloads skip the lookup.
 */
package com.motorola.zenvetra.connectivity.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import app.common.text.util.StringUtils;
import app.ble.common.BleConstants;
import app.ble.broadcast.BleBroadcastHelper;
import app.ble.broadcast.DeviceNameUtils;
import app.util.AppLog;
import app.util.CommonUtils;

import com.motorola.zenvetra.application.GlobalApp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OkBean {
    private String   deviceId;
    private int      serviceId = 0;
    private Data     data;

    /**
     * Data is an inner, non-static class, so each instance keeps a reference to its OkBean and is
     * created only through the OkBean constructor.
     */
    public class Data {
        private int               ver = 1;
        private int               cmd = 0;
        private String            token = "OK";
        private Device            device;
        private int               paired = 1;
        private Map<String, Integer> serviceVersions;

        public Data(String deviceId, String devName, String build, boolean paired) {
            // Overrides the default of 1, so passing false gives 0.
            this.paired = paired ? 1 : 0;
            Context context = GlobalApp.appContext;

            // Device serial: cached value, then shared preferences, then android id,
            // then a cached file in Downloads, else a newly generated one
            String deviceSn;
            // Once any earlier call has filled the static cache, no storage or settings are read
            // again.
            if (!TextUtils.isEmpty(CommonUtils.sDeviceSn)) {
                deviceSn = CommonUtils.sDeviceSn;
            } else {
                SharedPreferences sharedPreferences = context.getSharedPreferences("readyfor_assist", 0);
                // The default "" means an absent key leaves the cache empty, and the emptiness
                // check below falls through to the next source.
                CommonUtils.sDeviceSn = sharedPreferences.getString("device_sn", "");
                if (!TextUtils.isEmpty(CommonUtils.sDeviceSn)) {
                    deviceSn = CommonUtils.sDeviceSn;
                } else {
                    try {
                        // If this throws, the exception is only logged and the cache keeps the
                        // empty value from preferences, so the file lookup still runs.
                        CommonUtils.sDeviceSn = Settings.Secure.getString(context.getContentResolver(), "android_id");
                        AppLog.debug("CommonUtils", "set AndroidId as sDeviceSn: " + CommonUtils.sDeviceSn);
                    } catch (Exception e) {
                        StringUtils.logException("getDeviceSn, e ", e, "CommonUtils");
                    }
                    if (TextUtils.isEmpty(CommonUtils.sDeviceSn)) {
                        File snDir = null;
                        try {
                            // The folder is created when missing and its first listed file is used
                            // only if the name starts with snPrefix. File.listFiles gives no order
                            // guarantee, so when several files exist, which one is taken depends
                            // on the file system.
                            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (downloadsDir != null) {
                                snDir = new File(downloadsDir, "ZenveTra");
                                snDir.mkdirs();
                                File[] files = snDir.listFiles();
                                if (files != null && files.length > 0) {
                                    String name = files[0].getName();
                                    AppLog.debug("CommonUtils", "get cached sn file name: " + name);
                                    if (name != null && name.startsWith(CommonUtils.snPrefix)) {
                                        CommonUtils.sDeviceSn = name;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            StringUtils.logException("get sn file failure, e = ", e, "CommonUtils");
                        }
                        if (TextUtils.isEmpty(CommonUtils.sDeviceSn)) {
                            // This fallback always yields a non-empty serial because it carries
                            // the literal "RFA" prefix. The empty marker file named after it lets
                            // the folder lookup above find it later only if that name also starts
                            // with snPrefix.
                            CommonUtils.sDeviceSn = "RFA" + BleBroadcastHelper.getSerialSuffix(context);
                            AppLog.debug("CommonUtils", "sDeviceSn = " + CommonUtils.sDeviceSn);
                            // snDir is null when Downloads was unavailable or an exception came
                            // before it was assigned, and then no marker file is written.
                            if (snDir != null) {
                                try {
                                    snDir.mkdirs();
                                    new File(snDir, CommonUtils.sDeviceSn).createNewFile();
                                } catch (Exception e) {
                                    StringUtils.logException("create sn file failure, e = ", e, "CommonUtils");
                                }
                            }
                        }
                    }
                    // Reached from the Android id, file and generated paths alike, so the next
                    // process start stops at the preferences step. commit writes synchronously and
                    // its result is ignored.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("device_sn", CommonUtils.sDeviceSn);
                    editor.commit();
                    deviceSn = CommonUtils.sDeviceSn;
                }
            }

            short type = DeviceNameUtils.getDeviceTypeCode(GlobalApp.appContext);
            int mode = BleConstants.capability;
            // The fifth argument is null and the seventh a fixed short 2. The serial resolved
            // above is passed last.
            device = new Device(deviceId, build, devName, type, null, mode,
                    (short) 2, deviceSn);

            // Keys are service ids as decimal strings and values are their versions: "0"→1, "1"→2,
            // "2"→1, "9"→2, "13"→1. Each Data gets its own new map.
            serviceVersions = new HashMap<String, Integer>();
            serviceVersions.put(Integer.toString(0), Integer.parseInt("1"));
            serviceVersions.put(Integer.toString(1), Integer.parseInt("2"));
            serviceVersions.put(Integer.toString(2), Integer.parseInt("1"));
            serviceVersions.put(Integer.toString(9), Integer.parseInt("2"));
            serviceVersions.put(Integer.toString(13), Integer.parseInt("1"));
       }

    }

    /**
     * The same deviceId is stored on the outer bean and handed to the Device record inside Data.
     */
    public OkBean(String deviceId, String devName, String build, boolean paired) {
        this.deviceId = deviceId;
        this.data = new Data(deviceId, devName, build, paired);
    }
}
