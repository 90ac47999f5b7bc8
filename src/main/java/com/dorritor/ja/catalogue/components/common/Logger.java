/*
 * Static logging calls keyed by a tag and message, three of them also taking a Throwable. Callers
 * such as LoginHashProvider still build their message strings before calling, even though nothing
 * is done with them.
 */
package com.dorritor.ja.catalogue.components.common;

// Logging is disabled: every method does nothing and returns 0.
public class Logger {

    public static int logVerbose(String tag, String msg) {
        return 0;
    }

    public static int logTrace(String tag, String msg) {
        return 0;
    }

    public static int logDebug(String tag, String msg) {
        return 0;
    }

    public static int logInfo(String tag, String msg) {
        return 0;
    }

    public static int logWarning(String tag, String msg) {
        return 0;
    }

    public static int logSevereWithError(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logErrorWithThrowable(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int logWarningWithError(String tag, String msg, Throwable tr) {
        return 0;
    }
}
