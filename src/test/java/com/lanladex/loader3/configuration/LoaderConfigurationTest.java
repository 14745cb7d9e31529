/*
 * Loads a LoaderConfiguration through TestConfig, which points lanladex.configFile at a
 * Lanladex.cfg in a temporary folder. It checks which source wins when a setting is given in
 * several places. It checks how base and roam paths expand "~" and environment variables on each
 * operating system. It also checks that unknown option values raise IllegalArgumentException.
 */
package com.lanladex.loader3.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are JVM-wide system properties, so each test must clear them or they carry over into
     * later tests in the same JVM.
     */
    @After
    public void clear() {
        System.clearProperty("lanladex.configFile");
        System.clearProperty("lanladex.build");
        System.clearProperty("lanladex.class");
    }

    @Test
    public void commandLineComesBeforeSystemPropertiesAndTheUserFile() throws Exception {
        Files.write(new File(tmp.getRoot(), "Lanladex.cfg").toPath(),
                "build=5\nclass=a.FromFile\ndelay=250\nupdaterbuild=9\n".getBytes("UTF-8"));
        System.setProperty("lanladex.build", "6");
        System.setProperty("lanladex.class", "b.FromProperty");
        LoaderConfiguration config = TestConfig.load(ESystem.LINUX, tmp.getRoot(), "-build=7", "-compilation=nas-test", "-source=Jar");
        assertEquals(7, config.getBuildNumber());
        assertEquals("b.FromProperty", config.getStartClassName());
        assertEquals(250, config.getDelay());
        assertEquals(9, config.getUpdaterBuildNumber());
        assertEquals(10, config.getCompilationId());
        // Lower-case "Jar" still selects JAR, so source names are matched without regard to case.
        assertEquals(ECompilationSource.JAR, config.getCompilationSource());
        // No source names an updater class, so the default is used.
        assertEquals(LoaderConfiguration.DEFAULT_UPDATER_CLASS_NAME, config.getUpdaterClassName());
    }

    @Test
    public void pathsExpandHomeAndVariables() throws Exception {
        String home = System.getProperty("user.home");
        String env = System.getenv("HOME");
        // "~" expands to the user.home property, while "$HOME" expands to the HOME environment
        // variable, and the two may differ.
        LoaderConfiguration config = TestConfig.load(ESystem.LINUX, tmp.getRoot(), "-basepath=~/base", "-roampath=$HOME/roam");
        assertEquals(new File(home, "base"), config.getBasePath());
        assertEquals(new File(env, "roam"), config.getRoamPath());

        // On XP only the %VAR% form expands, and "$HOME" stays as literal text.
        config = TestConfig.load(ESystem.XP, tmp.getRoot(), "-basepath=%HOME%/base", "-roampath=$HOME/roam");
        assertEquals(new File(env, "base"), config.getBasePath());
        assertEquals("no $VAR on Windows", new File("$HOME/roam"), config.getRoamPath());

        // An unset variable leaves the text unchanged instead of failing. With no roampath option,
        // the roam path becomes a Roaming folder under the base path.
        config = TestConfig.load(ESystem.LINUX, tmp.getRoot(), "-basepath=$LANLADEX_UNSET_VARIABLE/base");
        assertEquals(new File("$LANLADEX_UNSET_VARIABLE/base"), config.getBasePath());
        assertEquals(new File("$LANLADEX_UNSET_VARIABLE/base", "Roaming"), config.getRoamPath());
    }

    @Test
    public void unknownValuesAreRefused() throws Exception {
        for (String option : new String[] { "-compilation=Nowhere", "-updatercompilation=Nowhere", "-source=floppy",
                "-build=new", "-app=Other" }) {
            try {
                TestConfig.load(ESystem.LINUX, tmp.getRoot(), option);
                fail(option);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
        // "-app=Other" on its own is refused, as the loop above shows, but it is accepted once
        // "-class" names the start class.
        assertEquals("x.Start", TestConfig.load(ESystem.LINUX, tmp.getRoot(), "-app=Other", "-class=x.Start").getStartClassName());
    }
}
