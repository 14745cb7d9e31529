/*
 * Starts the loader in child JVMs against a build copied into lanladex/ProgramN of a temporary
 * folder, and checks what later starts of the same compilation print. The helper forwards waits
 * for the launch line and then "Listening for" before it starts any later run. Those later runs
 * must end on their own, and each must print the first instance's answer with their own words. The
 * admin-tool test instead expects the second run to launch a build of its own. Every test kills
 * the first run in a finally block, so no child JVM outlives a failed assertion.
 */
package com.lanladex.loader3;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A build installed in the program folder is launched, and second starts forward their words to
 * it: over the old PC API, and over the NAS API for the NAS compilations.
 */
public class LaunchTest {

    /**
     * A fresh folder per test serves as the working folder of every run, and LoaderRun puts the
     * home folder used as user.home inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launchesInstalledBuildAndForwardsSecondStarts() throws Exception {
        // Linux64 builds live in Program17, and the answer has no wrapping, e.g. "Answer to
        // [-compilation=Linux64, c, d]".
        forwards("Linux64", 17, "Answer to ", "");
    }

    @Test
    public void nasInstancesAnswerOverTheNasApi() throws Exception {
        // NAS builds live in Program9, and the whole answer is bracketed, e.g. "[Answer to
        // [-compilation=NAS, c, d]]".
        forwards("NAS", 9, "[Answer to ", "]");
    }

    private void forwards(String compilation, int id, String answer, String end) throws Exception {
        File dir = tmp.getRoot();
        String option = "-compilation=" + compilation;
        LoaderRun.install(dir, "lanladex/Program" + id + "/Lanladex.1");
        LoaderRun first = new LoaderRun(dir, LoaderRun.CLASSES, option, "hello", "world");
        try {
            // The loader words are listed in the order given, including the -compilation option
            // itself.
            first.waitFor("Lanladex launched: " + compilation + " build 1 in lanladex with [" + option + ", hello, world]");
            first.waitFor("Listening for");
            String second = new LoaderRun(dir, LoaderRun.CLASSES, option, "c", "d").finish();
            assertTrue(second, second.contains(answer + "[" + option + ", c, d]" + end));
            // LoaderRun hands arguments that start with -D to the JVM, so this run gives the
            // loader no words at all and the forwarded list is empty.
            String noWords = new LoaderRun(dir, LoaderRun.CLASSES, "-Dlanladex.compilation=" + compilation).finish();
            assertTrue(noWords, noWords.contains(answer + "[]" + end));
            String quit = new LoaderRun(dir, LoaderRun.CLASSES, option, "quit").finish();
            assertTrue(quit, quit.contains(answer + "[" + option + ", quit]" + end));
            // After "quit" has been forwarded, the first instance is expected to end within the 30
            // seconds that finish allows.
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
        // Stays null if starting the second run throws, so the finally block only kills what was
        // started.
        LoaderRun second = null;
        try {
            first.waitFor("Lanladex launched: AdminTool-Linux build 1");
            second = new LoaderRun(dir, LoaderRun.CLASSES, "-compilation=AdminTool-Linux", "two");
            // The second run prints its own launch line with its own word "two", which shows that
            // it launched instead of forwarding.
            second.waitFor("Lanladex launched: AdminTool-Linux build 1 in lanladex with [-compilation=AdminTool-Linux, two]");
        } finally {
            first.kill();
            if (second != null)
                second.kill();
        }
    }
}
