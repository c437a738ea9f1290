/*
 * Holds a process-wide debug switch and tag. log writes nothing until logInit turns the switch on,
 * and it prefixes each line with the caller's own tag.
 */
package com.nearme.plugin.framework;

import android.util.Log;

public final class LogUtils {
    /** whether logs are written */
    public static boolean sDebug = false;

    private static String sTag = "PluginFramework";

    public static void logInit(boolean debug, String tag) {
        sDebug = debug;
        // A null tag keeps the previous one.
        if (tag != null) {
            sTag = tag;
        }
    }

    public static void log(String tag, String msg) {
        if (sDebug) {
            Log.d(sTag, tag + ": " + msg);
        }
    }
}
