/*
 * Every log helper builds its line by plain string concatenation, so a null message or value
 * prints as "null". The result goes to AppLog under the given tag, at debug or error level.
 */
package app.common.text.util;

import app.util.AppLog;

/**
 * String and log-line helpers shared across the app: builders for log messages and the log
 * calls that join a message, a value and a tag.
 */
public class StringUtils {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * Plain concatenation: joinPath("a", "/", "b") gives "a/b", and a null part becomes "null".
     */
    public static String joinPath(String first, String separator, String second) {
        return first + separator + second;
    }

    /** Appends value, then the closing char, then the text that opens the next field. */
    public static void appendField(StringBuilder out, Object value, char close, String next) {
        out.append(value).append(close).append(next);
    }

    /**
     * logValue, logAppendInt, logAppend and logWithTag all write message followed by value at
     * debug level. They differ only in the declared type of value.
     */
    public static void logValue(String message, int value, String tag) {
        AppLog.debug(tag, message + value);
    }

    public static void logAppendInt(String message, int value, String tag) {
        AppLog.debug(tag, message + value);
    }

    public static void logAppend(String message, Object value, String tag) {
        AppLog.debug(tag, message + value);
    }

    public static void logWithTag(String message, Object value, String tag) {
        AppLog.debug(tag, message + value);
    }

    /**
     * Appends the exception's toString to the message at error level. logException also passes the
     * throwable itself, so AppLog can record its stack.
     */
    public static void logAppendError(String message, Exception e, String tag) {
        AppLog.error(tag, message + e);
    }

    public static void logException(String message, Exception e, String tag) {
        AppLog.errorWithThrowable(tag, message + e, e);
    }
}
