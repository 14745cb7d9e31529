/*
 * Drives the reporter of a Loader3 built in this JVM, not in a child process. Setup points
 * user.home and lanladex.configFile at the temporary folder and captures System.err, and teardown
 * restores System.err and user.home and clears the config property. The test logs an info line,
 * then reports an error with a nested cause and checks the report file and the console. It then
 * removes the Desktop folder and checks that the next report lands in the home folder instead.
 */
package com.lanladex.loader3;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The startup report of a failure, on the console and in LanladexError.txt.
 */
public class ReporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both are read when the test object is built, before redirect changes them, so restore can
     * put back the original values.
     */
    private final String home = System.getProperty("user.home");
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void redirect() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", tmp.getRoot().getPath());
        System.setProperty("lanladex.configFile", new File(tmp.getRoot(), "Lanladex.cfg").getPath());
        // Autoflush makes each line reach the buffer at once, so console.toString() already holds
        // the whole report when it is read.
        System.setErr(new PrintStream(console, true));
    }

    @After
    public void restore() {
        System.setErr(err);
        System.setProperty("user.home", home);
        System.clearProperty("lanladex.configFile");
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts)
            assertTrue(part + " in:\n" + text, text.contains(part));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void reportGoesToTheConsoleAndTheDesktopElseTheHome() throws Exception {
        // -basepath points at the temporary folder, which the second report later shows as "
        // Basepath:".
        Loader3 loader = new Loader3(new String[] { "-compilation=Linux64", "-basepath=" + tmp.getRoot() });
        loader.reporter.info("starting up");
        // The Desktop folder is created after the info line but before the error, so the first
        // report is written there and not to the home folder.
        File desktop = tmp.newFolder("Desktop");
        loader.reporter.error("Failed to start Lanladex", new IOException("outer", new IllegalStateException("inner")));
        String report = read(new File(desktop, "LanladexError.txt"));
        // The cause follows its wrapper after a "-----" line and a blank line, and Linux64 shows
        // up as compilation 17.
        assertContains(report, "Failed to start Lanladex\n", "Loader version: 3 (" + Loader3.LOADER_VERSION + ")",
                "java.io.IOException: outer", "-----\n\njava.lang.IllegalStateException: inner",
                "Command line options: compilation=Linux64", "  Compilation: 17\n", "Startup messages:\nstarting up\n");
        // trim drops the trailing newline of the file, because the console text may not end the
        // same way.
        assertContains(console.toString(), report.trim());

        // With Desktop gone, the next report falls back to the home folder, which is the temporary
        // root.
        new File(desktop, "LanladexError.txt").delete();
        desktop.delete();
        loader.reporter.error("Compilation is missing");
        assertContains(read(new File(tmp.getRoot(), "LanladexError.txt")), "Compilation is missing\n", "  Basepath: " + tmp.getRoot());
    }
}
