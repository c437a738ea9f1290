package com.nearme.plugin.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Where plugins are installed: "oppo_game_service.so" of version 212 is "oppo_game_service_212.so" */
public final class PathUtils {
    /** installed version of each plugin, as last committed in this process */
    static final Map<String, Integer> sVersionCache = new HashMap<String, Integer>();

    /** matches the versioned file names of a plugin, the version as group 2 */
    public static Pattern createPluginPattern(String name) {
        // The name must contain a dot, or substring throws. E.g. "oppo_game_service.so" matches
        // "oppo_game_service_212.so" with group 2 "212".
        int dot = name.lastIndexOf('.');
        return Pattern.compile("(" + Pattern.quote(name.substring(0, dot)) + ")_(\\d+)(" + Pattern.quote(name.substring(dot)) + ")");
    }

    private static String versionedName(String name, int version) {
        int dot = name.lastIndexOf('.');
        // Splits at the last dot: "a.b.so" with version 5 gives "a.b_5.so".
        return name.substring(0, dot) + "_" + version + name.substring(dot);
    }

    private static String dir(Context context, String name) {
        // All folders sit under the app's private "plugins" directory, which getDir creates if
        // missing.
        return context.getDir("plugins", Context.MODE_PRIVATE) + File.separator + name;
    }

    public static String getPluginInstallPath(Context context, String name, int version) throws IOException {
        // Canonical, so one file always gives the same PluginLoader cache key.
        return new File(dir(context, "install"), versionedName(name, version)).getCanonicalPath();
    }

    public static String getPluginTempPath(Context context, String name, int version) {
        return dir(context, "temp") + File.separator + versionedName(name, version);
    }

    /** where a downloaded update waits, empty when there is no version */
    public static String getPluginUpdatePath(Context context, String name, int version) {
        // Integer.MIN_VALUE is the "none" value stored by PluginFrameworkVersionSpUtils.
        return Integer.MIN_VALUE == version ? "" : dir(context, "update") + File.separator + versionedName(name, version);
    }

    public static String getLibPath(Context context) {
        return dir(context, "lib");
    }

    public static String getOptimizedDexPath(Context context) {
        return dir(context, "dex");
    }

    /**
     * In PluginLoader a cached version takes precedence over the saved preference.
     */
    public static synchronized void updateVersionCache(String name, int version) {
        sVersionCache.put(name, version);
    }
}
