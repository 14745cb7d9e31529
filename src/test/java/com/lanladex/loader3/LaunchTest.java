package com.lanladex.loader3;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A build installed in the program folder is launched, and second starts forward their words to
 * it over the old PC API.
 */
public class LaunchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchesInstalledBuildAndForwardsSecondStarts() throws Exception {
        File dir = tmp.getRoot();
        LoaderRun.install(dir, "lanladex/Program17/Lanladex.1");
        LoaderRun first = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=Linux64", "hello", "world");
        try {
            first.waitFor("Lanladex launched: Linux64 build 1 in lanladex with [-compilation=Linux64, hello, world]");
            String second = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=Linux64", "c", "d").finish();
            assertTrue(second, second.contains("Answer to [-compilation=Linux64, c, d]"));
            String quit = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=Linux64", "quit").finish();
            assertTrue(quit, quit.contains("Answer to [-compilation=Linux64, quit]"));
            first.finish();
        } finally {
            first.kill();
        }
    }

    @Test
    public void adminToolsStartAnotherInstance() throws Exception {
        File dir = tmp.getRoot();
        LoaderRun.install(dir, "lanladex/Program60/Lanladex.1");
        LoaderRun first = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=AdminTool-Linux", "one");
        LoaderRun second = null;
        try {
            first.waitFor("Lanladex launched: AdminTool-Linux build 1");
            second = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=AdminTool-Linux", "two");
            second.waitFor("Lanladex launched: AdminTool-Linux build 1 in lanladex with [-compilation=AdminTool-Linux, two]");
        } finally {
            first.kill();
            if (second != null)
                second.kill();
        }
    }
}
