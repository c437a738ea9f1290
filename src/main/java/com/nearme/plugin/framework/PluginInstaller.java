/*
 * Installs a plugin package into app storage. It chooses between a copy bundled in the APK assets
 * and a downloaded update file by comparing integer versions kept in shared preferences, where
 * Integer.MIN_VALUE means none. installPlugin picks the source, and installFromUpdate or
 * installFromAssets checks the candidate's version code against the current install through
 * isNotNewerVersion. commitPlugin then moves the file into place, records the new version and
 * empties the optimized-dex directory. The synchronized methods share the class lock, and
 * installFromUpdate is reached only through installPlugin, so installs do not interleave.
 */
package com.nearme.plugin.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("NewApi")
public final class PluginInstaller {

    private static String getAssetPath(String fileName) {
        return "nearme" + File.separator + fileName;
    }

    /**
     * Returns false when the update file is missing or an IOException occurs. It returns true
     * without committing when the update's version code is not newer than the installed file's.
     * Otherwise it commits with needCleanup set, so native libraries are extracted for update
     * installs only.
     */
    private static boolean installFromUpdate(Context context, String pluginName, int curVersion, int updateVersion) {
        String updatePath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
        if (new File(updatePath).exists()) {
            try {
                return isNotNewerVersion(context, PathUtils.getPluginInstallPath(context, pluginName, curVersion), updatePath)
                        || commitPlugin(context, PathUtils.getPluginInstallPath(context, pluginName, updateVersion), updatePath, pluginName, updateVersion, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true when the plugin ends up installed or was already current. It throws
     * RuntimeException when no bundled package matches the name's pattern and either nothing is
     * installed yet or the asset path is the chosen source.
     */
    public synchronized static boolean installPlugin(Context context, String name, String defaultZipName) {
		long startTime = System.currentTimeMillis();
        Pattern p = PathUtils.createPluginPattern(name);
        String zipName = null, versionStr = null;
        String[] assets = null;
        if (!TextUtils.isEmpty(defaultZipName)) {
            try {
                // Opening the named asset only tests that it exists; if the open fails, the whole
                // asset folder is listed instead.
                context.getAssets().open(getAssetPath(defaultZipName));
                assets = new String[] { defaultZipName };
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (assets == null) {
            try {
                assets = context.getAssets().list("nearme");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Matcher m = null;
        if (assets != null) {
            // Only the first listed name matching the pattern is used; group 0 is the full file
            // name and group 2 is parsed as its version.
            for (int i = 0; i < assets.length; i++) {
                m = p.matcher(assets[i]);
                if (m.matches()) {
                    zipName = m.group(0);
                    versionStr = m.group(2);
                    break;
                }
            }
        }
        int curVersion = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(name);
        int assetVersion;
        if (versionStr != null) {
            assetVersion = Integer.parseInt(versionStr);
        } else if (Integer.MIN_VALUE == curVersion) {
            throw new RuntimeException("\u8bf7\u68c0\u67e5 apk assets/nearme\u76ee\u5f55\u4e0b\u662f\u5426\u6b63\u786e\u653e\u7f6e\u4e86oppo_game_service_xxx.so\u5305\u3002");
        } else {
            assetVersion = Integer.MIN_VALUE;
        }
        int updateVersion = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(name);
        String updatePath = PathUtils.getPluginUpdatePath(context, name, updateVersion);
        // An update version whose file is gone is reset to MIN_VALUE so it can never win the
        // comparison below.
        if (!TextUtils.isEmpty(updatePath)) {
            if (!new File(updatePath).exists()) {
                updateVersion = Integer.MIN_VALUE;
            }
        }

        boolean ok = false;
        // Example: cur 3, asset 5, update 4 installs from assets; cur 3, asset 2, update MIN_VALUE
        // installs nothing and reports success.
        if (updateVersion > curVersion || assetVersion > curVersion) {
            // On a tie, such as asset 5 and update 5, the assets copy is used.
            if (assetVersion < updateVersion) {
                LogUtils.log("PluginLoader", "installPlugin from update curVersion = " + curVersion + " updateVersion = " + updateVersion);
                ok = installFromUpdate(context, name, curVersion, updateVersion);
            } else {
                LogUtils.log("PluginLoader", "installPlugin from assert curVersion = " + curVersion + " assertVersion = " + assetVersion);
                if (!TextUtils.isEmpty(zipName)) {
                    ok = installFromAssets(context, zipName, name, curVersion, assetVersion);
                } else {
                    throw new RuntimeException("\u8bf7\u68c0\u67e5 apk assets/nearme\u76ee\u5f55\u4e0b\u662f\u5426\u6b63\u786e\u653e\u7f6e\u4e86oppo_game_service_xxx.so\u5305\u3002");
                }
            }
            if (Integer.MIN_VALUE != curVersion) {
                // The old file is deleted only after an earlier install existed and commitPlugin
                // stored a different current version. A non-newer update returns true without
                // changing it, so the file stays.
                if (ok && PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(name) != curVersion) { // delete old version
                    try {
                        new File(PathUtils.getPluginInstallPath(context, name, curVersion)).delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            ok = true;
            LogUtils.log("PluginLoader", "installPlugin already installed curVersion = " + curVersion);
        }
        LogUtils.log("PluginLoader", "installPlugin success = " + ok + " time cost is = " + (System.currentTimeMillis() - startTime));
        return ok;
    }

    /**
     * Copies the asset to a temp path, then commits it when nothing is installed or the copy is
     * newer. Otherwise it returns the copy result and leaves the temp file in place.
     */
    private synchronized static boolean installFromAssets(Context context,
            String assetJarName, String pluginName, int curVersion, int assetVersion) {
        InputStream is = null;
        try {
            is = context.getAssets().open(getAssetPath(assetJarName));
            String tempOutFilePath = PathUtils.getPluginTempPath(context, pluginName, assetVersion);
            // Clears any leftover temp file from an earlier attempt before copying over it.
            FileUtil.safelyDeleteFile(tempOutFilePath);
            boolean fileCopyed = FileUtil.copyFile(is, tempOutFilePath);
            if (fileCopyed) {
                String curInstallPath = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                if (Integer.MIN_VALUE == curVersion || !isNotNewerVersion(context, curInstallPath, tempOutFilePath)) {
                    fileCopyed = commitPlugin(context, PathUtils.getPluginInstallPath(context, pluginName, assetVersion), tempOutFilePath, pluginName, assetVersion, false);
                }
            }
            return fileCopyed;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        return false;
    }

    /**
     * Moves sourcePath to targetPath and records newVersion. It returns false if the source is
     * missing, the move fails, library extraction fails or any exception escapes.
     */
    private synchronized static boolean commitPlugin(Context context,
            String targetPath, String sourcePath, String pluginName, int newVersion, boolean needCleanup) {
        boolean succ = false;
        try {
            File target = new File(targetPath);
            FileUtil.safelyDeleteFile(target);
            File source = new File(sourcePath);
            if (source.exists()) {
				// Rename is tried first; when it fails, for example across file systems, the file
				// is copied and the source deleted.
				if (source.renameTo(target)){
					succ = true;
				} else if (FileUtil.copyFile(sourcePath, targetPath)) {
					source.delete();
					succ = true;
				}
            }
            if (succ && needCleanup) {
                succ = extractLibs(targetPath, PathUtils.getLibPath(context));
            }
            if (succ) {
                // Both the current and update versions are set to newVersion, so the next
                // installPlugin call sees no pending update.
                PathUtils.updateVersionCache(pluginName, newVersion);
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginName, newVersion);
                PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginName, newVersion);
                // try to cleanup
                try {
					String optimizedDexPath = PathUtils.getOptimizedDexPath(context);
					File optimizedDexDir = new File(optimizedDexPath);
					if (optimizedDexDir.exists()) {
						// listFiles can return null; the resulting NullPointerException is caught,
						// and cleanup errors never change the returned result.
						File[] files = optimizedDexDir.listFiles();
						for (File file : files) {
							FileUtil.safelyDeleteFile(file);
						}
					}
                } catch (NullPointerException e1) {
					e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            succ = false;
        }
        return succ;
    }

    /**
     * Copies native libraries from the zip at src into dest, flattened to bare file names. It
     * makes two passes: the first picks an ABI folder present in the archive, and the second
     * extracts only entries under that folder.
     */
    private static boolean extractLibs(final String src, final String dest) {
    	long startTime = System.currentTimeMillis();
		String destDir = dest;
		if (!destDir.endsWith(File.separator)) {
			destDir = destDir + File.separator;
		}
		boolean succ = false;
		String foundABI = null;
		ZipFile zip = null;
		try {
			zip = new ZipFile(src);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// Directory entries are skipped; each file entry's path is walked upward through
				// its parents looking for a folder named after a usable ABI.
				if (!name.endsWith(File.separator)) {
					File abiFile = new File(destDir + name);
					while (abiFile != null) {
						// A folder matching the primary ABI always wins and overrides any earlier
						// choice. CPU_ABI2 exists only on API levels after ECLAIR_MR1, and it or
						// the ARM fallback on x86 is taken only while nothing else was found.
						if (abiFile.getName().equals(Build.CPU_ABI)) {
							foundABI = Build.CPU_ABI;
							break;
						} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && abiFile.getName().equals(Build.CPU_ABI2) && foundABI == null) {
							foundABI = Build.CPU_ABI2;
							// continue re-checks the same folder, which now fails the later
							// branches because foundABI is set, and then moves on to its parent.
							continue;
						} else if (Build.CPU_ABI.equals("x86") && foundABI == null && (abiFile.getName().equals("armeabi") || abiFile.getName().equals("armeabi-v7a"))) {
							foundABI = abiFile.getName(); // checkout this for
															// arm lib.
							continue;
						}
						abiFile = abiFile.getParentFile();
					}
				}
			}
			// Success here only means the archive could be read. Finding no ABI folder still
			// returns true without extracting anything.
			succ = true;
		} catch (IOException e) {
			e.printStackTrace();
			succ = false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (succ && foundABI != null) {
			zip = null;
			try {
				zip = new ZipFile(src);
				Enumeration<? extends ZipEntry> entries = zip.entries();
				byte[] buf = new byte[4096];
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					if (!name.endsWith(File.separator)) {
						File abiFile = new File(destDir + name);
						// The entry's directory part is dropped, so a name such as lib/x86/a.so is
						// written as dest/a.so.
						int startIndex = name.lastIndexOf(File.separator);
						if (startIndex != -1) {
							name = name.substring(startIndex + 1);
						}
						File outputFile = new File(destDir + name);
						boolean foundLib = false;
						while (abiFile != null) {
							if (abiFile.getName().equals(foundABI)) {
								foundLib = true;
								break;
							}
							abiFile = abiFile.getParentFile();
						}
						if (foundLib) {
							// Creates the destination folder itself, since every output file sits
							// directly in destDir.
							outputFile.getParentFile().mkdirs();
							FileOutputStream fos = null;
							InputStream is = null;
							try {
								is = zip.getInputStream(entry);
								fos = new FileOutputStream(outputFile);
								int length = -1;
								while ((length = is.read(buf)) > 0) {
									fos.write(buf, 0, length);
								}
								succ = true;
							} catch (IOException e) {
								e.printStackTrace();
								succ = false;
								// The first failed write stops extraction and returns false; files
								// already written stay on disk.
								break;
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				succ = false;
			} finally {
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		LogUtils.log("PluginLoader",
				"PluginLoader extractLibs time cost is : "
						+ (System.currentTimeMillis() - startTime));
		// If no entry matched foundABI, succ keeps the true value from the first pass.
		return succ;
	}

    /**
     * Returns true only when both files yield a version code other than -1 and the update's code
     * is less than or equal to the install's. For example, install 10 and update 10 give true,
     * while an unreadable file gives false and so counts as newer.
     */
    private static boolean isNotNewerVersion(Context ctx, String installPath, String updatePath) {
        int installVersion = ApkFileParser.getVersionCode(ctx, installPath);
        int updateVersion = ApkFileParser.getVersionCode(ctx, updatePath);
        return -1 != installVersion && -1 != updateVersion && updateVersion <= installVersion;
    }
}
