/*
 * Reads the versionCode of an APK file on disk without installing it. It gives -1 when the file
 * cannot be parsed or the lookup throws.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class ApkFileParser {
    /** the archive's versionCode, -1 when unreadable */
    public static int getVersionCode(Context context, String path) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            return info == null ? -1 : info.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }
}
