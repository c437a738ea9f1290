/*
 * Stores per-plugin version numbers in a private preferences file, under "cur_" or "update_"
 * followed by the plugin name. Every getInstance call builds a new wrapper over the same file.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.SharedPreferences;

/** Saved current and update version of each plugin, Integer.MIN_VALUE when none */
public final class PluginFrameworkVersionSpUtils {
    private final SharedPreferences sp;

    private PluginFrameworkVersionSpUtils(Context context) {
        sp = context.getSharedPreferences("plugin_framework_version", Context.MODE_PRIVATE);
    }

    public static PluginFrameworkVersionSpUtils getInstance(Context context) {
        return new PluginFrameworkVersionSpUtils(context);
    }

    public int getCurInstalledVersion(String name) {
        // Integer.MIN_VALUE tells callers that no version has been saved.
        return sp.getInt("cur_" + name, Integer.MIN_VALUE);
    }

    public int getUpdateVersion(String name) {
        return sp.getInt("update_" + name, Integer.MIN_VALUE);
    }

    public void saveCurInstalledVersion(String name, int version) {
        // commit writes synchronously, so a PluginLoader call that follows in this process reads
        // the new value.
        sp.edit().putInt("cur_" + name, version).commit();
    }

    public void saveUpdateVersion(String name, int version) {
        sp.edit().putInt("update_" + name, version).commit();
    }
}
