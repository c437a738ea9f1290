/*
 * File helpers for plugin files: a recursive delete, and copies from a stream or a path. Each
 * reports success as a boolean and prints I/O errors rather than throwing them.
 */
package com.nearme.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
    public static boolean safelyDeleteFile(String path) {
        return safelyDeleteFile(new File(path));
    }

    /** deletes a file or a folder with all it holds */
    public static boolean safelyDeleteFile(File file) {
        // listFiles is null for a plain file or an unreadable folder, which ends the recursion.
        // Children are deleted first because a folder with content cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                safelyDeleteFile(child);
            }
        }
        // A file that was already gone counts as deleted. A child that could not be deleted leaves
        // its folder in place, so this returns false.
        return file.delete() || !file.exists();
    }

    public static boolean copyFile(InputStream is, String targetPath) {
        File target = new File(targetPath);
        // Creates missing parent folders so FileOutputStream can open the target; the input stream
        // is left open for the caller to close.
        target.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(target)) {
            byte[] buf = new byte[4096];
            int length;
            // Copies in 4096-byte chunks until read stops giving bytes. For example, a 10000-byte
            // source takes writes of 4096, 4096 and 1808.
            while ((length = is.read(buf)) > 0) {
                os.write(buf, 0, length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(String sourcePath, String targetPath) {
        try (InputStream is = new FileInputStream(sourcePath)) {
            return copyFile(is, targetPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
