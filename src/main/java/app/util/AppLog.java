/*
 * Sends every message to Logcat under the one BASE_TAG, with the caller's tag placed inside the
 * message text. debug, error and errorWithThrowable also write the same text through Log2Files,
 * while info and warn stay in Logcat only. The one- and two-letter methods forward to the long
 * forms, so they log the same way.
 */
package app.util;

import android.util.Log;

import app.remote.decoder.Log2Files;

public class AppLog {

    public static final String BASE_TAG = "ZenveTraLog";

    public static void info(String tag, String message) {
        Log.i(BASE_TAG, format(tag, message));
    }

    public static void debug(String tag, String message) {
        Log.d(BASE_TAG, format(tag, message));

        Log2Files.getInstance().write(BASE_TAG, format(tag, message));
    }

    public static void error(String tag, String message) {
        Log.e(BASE_TAG, format(tag, message));

        Log2Files.getInstance().write(BASE_TAG, format(tag, message));
    }

    public static void warn(String tag, String message) {
        Log.w(BASE_TAG, format(tag, message));
    }

    public static void warnWithThrowable(String tag, String message, final Throwable throwable) {
        Log.w(BASE_TAG, format(tag, message), throwable);
    }

    /**
     * The throwable goes to Logcat only; the file line holds just the formatted message.
     */
    public static void errorWithThrowable(String tag, String message, final Throwable throwable) {
        Log.e(BASE_TAG, format(tag, message), throwable);

        Log2Files.getInstance().write(BASE_TAG, format(tag, message));
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        errorWithThrowable(tag, message, throwable);
    }

    /**
     * For example, format("Net", "up") gives "[ Net ] - up".
     */
    public static String format(String tag, String message) {
        return "[ " + tag + " ] - " + message;
    }
}
