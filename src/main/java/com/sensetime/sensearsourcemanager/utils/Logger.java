package com.sensetime.sensearsourcemanager.utils;

import android.util.Log;

/**
 * Writes the library's messages to android.util.Log; the message is formatted only when arguments are given.
 */
public final class Logger {

    private Logger() {
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is not formatted, so a '%' in a concatenated message can't
        // throw.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
