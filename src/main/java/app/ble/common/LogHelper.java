/*
 * Routes BLE logging through AppLog and prefixes each tag with "R4_". Info and debug messages both
 * go to AppLog.debug, so they share one level.
 */
package app.ble.common;

import app.util.AppLog;

public class LogHelper {

    public static void logInfo(String tag, String info) {
        AppLog.debug("R4_" + tag, info);
    }

    public static void logDebug(String tag, String info) {
        AppLog.debug("R4_" + tag, info);
    }

    public static void logError(String tag, String info) {
        AppLog.error("R4_" + tag, info);
    }

    public static void logWarn(String tag, String info) {
        AppLog.warn("R4_" + tag, info);
    }

}
