/*
 * Finds the installed file of a plugin's current version and loads classes from it through a
 * DexClassLoader. It keeps one loader per file path for the life of the process. ProxyActivity and
 * ProxyApiService reach plugin classes through loadComponent.
 */
package com.nearme.plugin.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/** Loads classes from the installed file of a plugin's current version */
public final class PluginLoader {
    private static final Map<String, ClassLoader> sLoaders = new HashMap<String, ClassLoader>();

    /**
     * synchronized guards the plain HashMap of loaders as well as the version lookup.
     */
    public static synchronized Class<?> loadComponent(Context context, String pluginName, String className)
            throws IOException, ClassNotFoundException {
        // The version cached by PathUtils in this process wins over the saved preference.
        Integer version = PathUtils.sVersionCache.get(pluginName);
        if (version == null) {
            version = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);
        }
        // Version 212 of plugin.so resolves to install/plugin_212.so inside the private "plugins"
        // dir. A new version therefore gets a new key and its own loader.
        String pluginPath = PathUtils.getPluginInstallPath(context, pluginName, version);
        ClassLoader loader = sLoaders.get(pluginPath);
        if (loader == null) {
            String optimizedDexPath = PathUtils.getOptimizedDexPath(context);
            // The optimized-dex folder must exist before DexClassLoader writes into it.
            new File(optimizedDexPath).mkdirs();
            // With the SDK's loader as parent, plugin code resolves the same classes as the SDK,
            // so the proxies' casts to Fragment or Handler work.
            loader = new DexClassLoader(pluginPath, optimizedDexPath, PathUtils.getLibPath(context),
                    PluginLoader.class.getClassLoader());
            sLoaders.put(pluginPath, loader);
            LogUtils.log("PluginLoader", "load plugin " + pluginPath);
        }
        return loader.loadClass(className);
    }
}
