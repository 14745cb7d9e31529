/*
 * Runs the loader in child JVMs with the stubs folder on the class path and -updateserver=server.
 * That name resolves against the working folder, where offer writes builds as server/Lanladex.N.
 * One test checks that a newer offered build is stored under Program17 and launched. Another
 * covers, in one order, a missing server with no build, a missing server with build 1, an offer
 * needing a newer loader, an up-to-date build and an explicit "update". The last test checks that
 * ZipUtil's version field in entry extra data reads back what was written.
 */
package com.lanladex.loader3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanladex.loader3.compilation.impl.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update before the launch, through the stand-in updater and the folder that plays its server.
 */
public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The stubs folder itself is a class-path entry, so classes kept loose in it are visible to
     * the loader.
     */
    private static final String CLASS_PATH = LoaderRun.CLASSES + File.pathSeparator + LoaderRun.STUBS;

    /**
     * Writes the stand-in application with a notes.txt of its own as build N on the server.
     */
    private File offer(int build, String loaderVersion) throws IOException {
        // Relative to the temporary root, which is also each run's working folder, so
        // -updateserver=server finds it.
        File jar = new File(tmp.getRoot(), "server/Lanladex." + build);
        jar.getParentFile().mkdirs();
        JarInputStream in = new JarInputStream(new FileInputStream(LoaderRun.APP_JAR));
        Manifest manifest = in.getManifest();
        // With null, the manifest stays exactly as in the application jar.
        if (loaderVersion != null)
            manifest.getMainAttributes().putValue("Loader-Version", loaderVersion);
        // JarInputStream has already consumed the manifest and does not return it as an entry, so
        // the copy loop does not write a second one.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        try {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                // A new entry with only the name lets the output compute its own sizes and
                // compression, instead of taking over the source's values.
                out.putNextEntry(new ZipEntry(entry.getName()));
                for (int b; (b = in.read()) != -1;)
                    out.write(b);
            }
            // notes.txt differs from build to build, so an update always has at least one changed
            // entry.
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write(("build " + build).getBytes("UTF-8"));
        } finally {
            out.close();
            in.close();
        }
        return jar;
    }

    private LoaderRun start(String... args) throws IOException {
        // The two fixed options come first, followed by any extra words.
        String[] all = new String[args.length + 2];
        all[0] = "-compilation=Linux64";
        all[1] = "-updateserver=server";
        System.arraycopy(args, 0, all, 2, args.length);
        return new LoaderRun(tmp.getRoot(), CLASS_PATH, all);
    }

    private File build(int build) {
        return new File(tmp.getRoot(), "lanladex/Program17/Lanladex." + build);
    }

    @Test
    public void newerBuildIsWrittenAndLaunched() throws Exception {
        LoaderRun.install(tmp.getRoot(), "lanladex/Program17/Lanladex.1");
        offer(2, null);
        String output = start().launched("Lanladex launched: Linux64 build 2");
        assertTrue(output, output.contains("Update finished, all ok"));
        JarFile written = new JarFile(build(2));
        try {
            // The stored build's manifest is expected to name build 2, though offer never sets
            // this attribute.
            assertEquals("2", written.getManifest().getMainAttributes().getValue("Implementation-Version"));
            // Entries that changed carry the new build number in their extra field, while entries
            // kept from build 1 read back as -1.
            assertEquals("changed entry", 2, ZipUtil.extractVersion(written.getEntry("notes.txt")));
            assertEquals("kept entry", -1, ZipUtil.extractVersion(written.getEntry("com/lanladex/platform/Lanladex.class")));
        } finally {
            written.close();
        }
    }

    @Test
    public void upToDateTooOldAndUnreachableServer() throws Exception {
        // No build is installed and no server folder exists yet, so the run must end with the
        // error.
        String unreachable = start().finish();
        assertTrue(unreachable, unreachable.contains("Could not connect to the update server"));
        // The report lands in home, because LoaderRun sets user.home to the home folder under the
        // working folder.
        String report = new String(Files.readAllBytes(new File(tmp.getRoot(), "home/LanladexError.txt").toPath()), "UTF-8");
        assertTrue(report, report.contains("Could not connect to the update server"));

        LoaderRun.install(tmp.getRoot(), "lanladex/Program17/Lanladex.1");
        // With build 1 installed, an unreachable server only prints "Update failed", and build 1
        // still launches.
        String offline = start().launched("Lanladex launched: Linux64 build 1");
        assertTrue(offline, offline.contains("Update failed"));

        // A Loader-Version far beyond the loader's own makes the run stop, and build 2 is never
        // written.
        offer(2, "2099-01-01");
        String old = start().finish();
        assertTrue(old, old.contains("Lanladex launcher is too old"));
        assertFalse(build(2).exists());

        // The installed build 2 is the same jar the server offers, so no download happens and no
        // "100%" progress appears.
        Files.copy(LoaderRun.APP_JAR.toPath(), build(2).toPath());
        LoaderRun upToDate = start();
        try {
            String output = upToDate.waitFor("Lanladex launched: Linux64 build 2");
            assertFalse(output, output.contains("100%"));

            offer(3, Loader3.LOADER_VERSION);
            // This run happens while build 2 is still running under upToDate, and it must end on
            // its own after reporting build 3.
            String update = start("update").finish();
            assertTrue(update, update.contains("Updated to build 3"));
            assertTrue(build(3).exists());
            String again = start("update").finish();
            assertTrue(again, again.contains("Already up to date"));
        } finally {
            upToDate.kill();
        }
    }

    @Test
    public void versionsReadBackAsWritten() {
        // The values cover both signs, the 255/256 byte boundary and both ends of the short range.
        for (short version : new short[] { -1, 0, 1, 255, 256, 500, -300, Short.MAX_VALUE, Short.MIN_VALUE }) {
            ZipEntry entry = new ZipEntry("a");
            entry.setExtra(ZipUtil.encodeVersion(version));
            assertEquals(version, ZipUtil.extractVersion(entry));
        }
    }
}
