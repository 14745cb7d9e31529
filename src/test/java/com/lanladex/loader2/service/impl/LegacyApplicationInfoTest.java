/*
 * Checks LegacyApplicationInfo, the loader2 view that the loader gives an application, against a
 * test configuration in a temporary folder. One test runs properties, the instance port and the
 * text form through the user config file, Lanladex.cfg; the other checks the folders and config
 * file paths that the loader2 system view returns.
 */
package com.lanladex.loader2.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanladex.loader3.Loader3;
import com.lanladex.loader3.compilation.impl.EmptyCompilation;
import com.lanladex.loader3.configuration.ESystem;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.loader3.configuration.TestConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LegacyApplicationInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        // Clears the lanladex.configFile system property after each test, so a value left by one
        // test does not reach the next.
        System.clearProperty("lanladex.configFile");
    }

    @Test
    public void propertiesAndInstancePortComeFromTheUserConfigFile() throws Exception {
        LoaderConfiguration config = TestConfig.load(ESystem.LINUX, tmp.getRoot(), "-compilation=Linux64");
        LegacyApplicationInfo info = new LegacyApplicationInfo(config, null, new EmptyCompilation((byte) 17, 4), null);
        assertEquals(Loader3.LOADER_VERSION, info.getProperty("loaderVersion"));
        info.saveProperty("color", "blue");
        assertEquals("blue", info.getProperty("color"));
        config.setInstancePort(4711);
        assertEquals(4711, info.getInstancePort());
        // Both the saved property and the instance port set through config must end up in the same
        // file.
        String file = new String(Files.readAllBytes(new File(tmp.getRoot(), "Lanladex.cfg").toPath()), "UTF-8");
        assertTrue(file, file.contains("color=blue") && file.contains("instanceport=4711"));
        assertEquals("Linux64 4", info.toString());
        // With a negative id the text shows the id where a name would stand, followed by the
        // version.
        assertEquals("no name for a negative id", "-2 1", new LegacyApplicationInfo(config, null, new EmptyCompilation((byte) -2, 1), null).toString());
        // No updater was given to the constructor, so checkUpdate has nothing to ask and returns
        // null.
        assertNull("no updater", info.checkUpdate());
    }

    @Test
    public void systemViewGivesTheApplicationsFolders() throws Exception {
        String home = System.getProperty("user.home");
        LoaderConfiguration config = TestConfig.load(ESystem.LINUX, tmp.getRoot());
        com.lanladex.loader2.service.ESystem linux = new LegacyApplicationInfo(config, null, new EmptyCompilation((byte) 17, 1), null).getSystem();
        assertEquals(com.lanladex.loader2.service.ESystem.LINUX, linux);
        assertEquals(new File(home, "lanladex"), linux.findBase());
        assertEquals(new File(home, ".config/Lanladex.cfg"), linux.getConfigFile());
        assertEquals(new File(home, "lanladex"), linux.getOldBase());
        assertEquals(new File(home, "x"), linux.resolveFile("~/x"));
        // A $NAME part is taken from the environment; the XP view expands %NAME% the same way.
        assertEquals(new File(System.getenv("HOME"), "x"), linux.resolveFile("$HOME/x"));
        assertEquals(new File(System.getenv("HOME"), "x"), com.lanladex.loader2.service.ESystem.XP.resolveFile("%HOME%/x"));
        assertEquals(new File(home, "Library/Application Support/Lanladex"), com.lanladex.loader2.service.ESystem.OSX.findBase());
        assertEquals(new File(home, "Library/Application Support/Lanladex/Lanladex.cfg"), com.lanladex.loader2.service.ESystem.OSX.getConfigFile());
        // With lanladex.dev set, the base becomes a folder relative to the working directory; the
        // finally clears it so the other checks see the normal folders.
        System.setProperty("lanladex.dev", "");
        try {
            assertEquals(new File("lanladex"), linux.findBase());
            assertEquals(new File("lanladex/Lanladex.cfg"), linux.getConfigFile());
        } finally {
            System.clearProperty("lanladex.dev");
        }
    }
}
