/*
 * Small helpers that start StringBuilders for log text, and that log a message followed by a
 * result at debug level under the given tag. A null result is written as the text null.
 */
package common.text;

import app.util.AppLog;

/** Builders for log messages, as StringUtils but for the BLE parts. */
public class TextBuilders {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder newBuilderWith(String start, Object value, String next) {
        return new StringBuilder(start).append(value).append(next);
    }

    public static void logResult(String message, Object result, String tag) {
        AppLog.debug(tag, message + result);
    }
}
