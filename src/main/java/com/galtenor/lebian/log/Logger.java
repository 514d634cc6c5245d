/*
 * Sends debug messages to the platform log under the caller's tag.
 */
package com.galtenor.lebian.log;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into "null" before it reaches Log.d.
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Formats only when arguments are given: plain messages carry URLs with '%' in them.
     */
    public static void log(String tag, String format, Object... args) {
        // A null varargs array counts as no arguments, so the format is logged unformatted.
        log(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }
}
