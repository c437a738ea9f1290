/*
 * Tests the plugin installer under Robolectric, using the test application's own directories and
 * version store. Every test first installs the asset copy, which the first test expects to be
 * version 212. Most tests then put a file at the update path for 213, record 213 as the update
 * version and install again. The assertions check which version the store reports, which install
 * files exist and which native libraries were extracted. A plugin name with no asset behind it
 * must make the call throw.
 */
package com.nearme.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** PluginInstaller.installPlugin as GameCenterBase calls it, inside the example game */
@RunWith(RobolectricTestRunner.class)
public class PluginInstallerTest {
    /**
     * Key used for the install paths and the version records; the asset file name passed with it
     * in install() is what the first test expects to give version 212.
     */
    private static final String NAME = "oppo_game_service.so";
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean install() {
        return PluginInstaller.installPlugin(app, NAME, "oppo_game_service_212.so");
    }

    @Test
    public void firstInstallFromAssets() throws Exception {
        assertTrue(install());
        assertTrue(new File(PathUtils.getPluginInstallPath(app, NAME, 212)).isFile());
        assertEquals(212, PluginFrameworkVersionSpUtils.getInstance(app).getCurInstalledVersion(NAME));
    }

    @Test
    public void newerUpdateInstalledOverIt() throws Exception {
        assertTrue(install());
        // The update and its recorded version are both set up before the second install, as
        // installPlugin would find them.
        File update = new File(PathUtils.getPluginUpdatePath(app, NAME, 213));
        update.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(update))) {
            zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/libgame.so"));
            zip.write(new byte[] {1, 2, 3});
        }
        PluginFrameworkVersionSpUtils.getInstance(app).saveUpdateVersion(NAME, 213);

        assertTrue(install());
        assertEquals(213, PluginFrameworkVersionSpUtils.getInstance(app).getCurInstalledVersion(NAME));
        assertTrue(new File(PathUtils.getPluginInstallPath(app, NAME, 213)).isFile());
        // Installing 213 removes the file of the version it replaced.
        assertFalse(new File(PathUtils.getPluginInstallPath(app, NAME, 212)).exists());
        assertEquals(3, new File(PathUtils.getLibPath(app), "libgame.so").length());
    }

    @Test
    public void updateNotNewerKeepsCurrentInstall() throws Exception {
        assertTrue(install());
        File current = new File(PathUtils.getPluginInstallPath(app, NAME, 212));
        // This file must already exist, relative to the working directory; otherwise Files.copy
        // throws NoSuchFileException and the test errors before install runs.
        File apk = new File("target/example.apk");
        // The same apk is placed at both the current install path and the update path, and the
        // test expects 212 to stay recorded.
        Files.copy(apk.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File update = new File(PathUtils.getPluginUpdatePath(app, NAME, 213));
        update.getParentFile().mkdirs();
        Files.copy(apk.toPath(), update.toPath());
        PluginFrameworkVersionSpUtils.getInstance(app).saveUpdateVersion(NAME, 213);

        assertTrue(install());
        assertEquals(212, PluginFrameworkVersionSpUtils.getInstance(app).getCurInstalledVersion(NAME));
        assertTrue(current.isFile());
    }

    @Test
    public void brokenUpdateKeepsVersionRecords() throws Exception {
        assertTrue(install());
        File update = new File(PathUtils.getPluginUpdatePath(app, NAME, 213));
        update.getParentFile().mkdirs();
        // Three raw bytes are no valid archive, so install returns false and the version store
        // must still report 212.
        Files.write(update.toPath(), new byte[] {1, 2, 3});
        PluginFrameworkVersionSpUtils.getInstance(app).saveUpdateVersion(NAME, 213);

        assertFalse(install());
        assertEquals(212, PluginFrameworkVersionSpUtils.getInstance(app).getCurInstalledVersion(NAME));
    }

    @Test
    public void noPluginInAssets() {
        // No asset exists under this name, so the call is expected to throw a RuntimeException or
        // a subclass.
        assertThrows(RuntimeException.class,
                () -> PluginInstaller.installPlugin(app, "other_service.so", "other_service_1.so"));
    }
}
