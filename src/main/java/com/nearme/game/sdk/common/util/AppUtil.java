/*
 * Process helpers over ActivityManager's running-process list. One finds this process's name by
 * pid. The other looks up the process the manifest gives ProxyApiService and kills each running
 * process of that name whose pid differs from ours. Both treat a null list as empty.
 */
package com.nearme.game.sdk.common.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.nearme.game.sdk.component.proxy.ProxyApiService;

import java.util.ArrayList;
import java.util.List;

public final class AppUtil {
    /**
     * getRunningAppProcesses may return null, so callers always get a list they can loop over.
     */
    private static List<ActivityManager.RunningAppProcessInfo> runningProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        return processes != null ? processes : new ArrayList<ActivityManager.RunningAppProcessInfo>();
    }

    /** name of the process this code runs in */
    public static String getCurrentProcessName(Context context) {
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses(context)) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        // Reached when no listed process has our pid, which includes an empty list.
        return null;
    }

    /** kills the game's sdk plugin process, the one the proxies run in, never this one */
    public static void exitSdkPluginProcess(Context context) {
        String pluginProcess;
        try {
            // Reads the manifest's process attribute for ProxyApiService. If none is set, this is
            // the app's own process name, and the pid check below then keeps the calling process
            // alive.
            pluginProcess = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, ProxyApiService.class), 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
            // No such service is declared, so there is nothing to kill.
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses(context)) {
            if (info.pid != Process.myPid() && info.processName.equals(pluginProcess)) {
                Process.killProcess(info.pid);
            }
        }
    }
}
