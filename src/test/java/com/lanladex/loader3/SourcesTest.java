/*
 * Launches the loader in child JVMs with each -source option and checks which build number the
 * launch line reports. Some sources take a file laid out in the working folder. Others take it
 * from an extra class-path entry made by classPath, or from a workspace of .classpath files. The
 * damaged-build test writes broken jars with writeBuild, using the start class read out of the
 * application jar. It then checks, run by run, which files the loader leaves in the program
 * folder.
 */
package com.lanladex.loader3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanladex.loader3.compilation.impl.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each compilation source launches the stand-in application from the place that it names.
 */
public class SourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The build number is appended per test: 3 for the jar build, -1 for the snapshot and self
     * sources, none for the workspace.
     */
    private static final String LAUNCHED = "Lanladex launched: Linux64 build ";

    /**
     * The loader classes always come first, with the given entries appended after them using the
     * platform separator.
     */
    private static String classPath(String... entries) {
        String path = LoaderRun.CLASSES;
        for (String entry : entries)
            path += File.pathSeparator + entry;
        return path;
    }

    @Test
    public void jarFromTheClassPath() throws Exception {
        File resources = tmp.newFolder("resources");
        LoaderRun.install(resources, "lanladex/Lanladex.3");
        // The jar lies at lanladex/Lanladex.3 inside a class-path folder, and -build=3 selects it.
        new LoaderRun(tmp.getRoot(), classPath(resources.getPath()), "-compilation=Linux64", "-source=jar", "-build=3").launched(LAUNCHED + "3");
        // Without -build and with -noupdate, the same jar is not used, and the run ends with the
        // error.
        String noBuild = new LoaderRun(tmp.getRoot(), classPath(resources.getPath()), "-compilation=Linux64", "-source=jar", "-noupdate").finish();
        assertTrue(noBuild, noBuild.contains("Compilation is neither updatable nor available"));
    }

    @Test
    public void snapshotFromTheWorkingFolder() throws Exception {
        LoaderRun.install(tmp.getRoot(), "Lanladex.SNAPSHOT.jar");
        new LoaderRun(tmp.getRoot(), LoaderRun.CLASSES, "-compilation=Linux64", "-source=snapshot").launched(LAUNCHED + "-1");
    }

    @Test
    public void selfFromTheLoadersClassPath() throws Exception {
        // The application jar is put on the loader's own class path, so nothing needs to be
        // installed in the working folder.
        new LoaderRun(tmp.getRoot(), classPath(LoaderRun.APP_JAR.getPath()), "-compilation=Linux64", "-source=self").launched(LAUNCHED + "-1");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * The start project references a core project, whose exported jar holds the application, and
     * a system support project, which is left out and has no .classpath.
     */
    @Test
    public void eclipseWorkspace() throws Exception {
        File start = new File(tmp.getRoot(), "Lanladex Starter 64 Linux");
        File core = new File(tmp.getRoot(), "Lanladex Core");
        new File(start, "bin").mkdirs();
        new File(core, "bin").mkdirs();
        // The entries starting with "/" name sibling projects. "Lanladex System Support Linux"
        // gets no folder, so only the core project can resolve.
        write(new File(start, ".classpath"), "<classpath><classpathentry kind=\"src\" path=\"src\"/>"
                + "<classpathentry kind=\"src\" path=\"/Lanladex Core\"/>"
                + "<classpathentry kind=\"src\" path=\"/Lanladex System Support Linux\"/>"
                + "<classpathentry kind=\"output\" path=\"bin\"/></classpath>");
        // exported="true" is what lets the core's lib/app.jar reach the start project.
        write(new File(core, ".classpath"), "<classpath><classpathentry exported=\"true\" kind=\"lib\" path=\"lib/app.jar\"/>"
                + "<classpathentry kind=\"output\" path=\"bin\"/></classpath>");
        LoaderRun.install(core, "lib/app.jar");
        // The run starts in the start project's folder.
        String output = new LoaderRun(start, LoaderRun.CLASSES, "-compilation=Linux64", "-source=eclipse", "-noupdate").launched(LAUNCHED);
        // Paths appear as URLs, so the space in "Lanladex Core" shows as %20.
        assertTrue(output, output.contains("Lanladex%20Core/lib/app.jar"));
        assertFalse(output, output.contains("System%20Support"));
    }

    @Test
    public void dalvikApk() throws Exception {
        // The APK keeps its .apk suffix and sits under Program12, and dalvik.jar from the stubs
        // folder must be on the class path.
        LoaderRun.install(tmp.getRoot(), "lanladex/Program12/Lanladex.4.apk");
        new LoaderRun(tmp.getRoot(), classPath(new File(LoaderRun.STUBS, "dalvik.jar").getPath()),
                "-compilation=NAS-Dalvik", "-source=dalvik").launched("Lanladex launched: NAS-Dalvik build 4");
    }

    @Test
    public void emptyIsReported() throws Exception {
        String output = new LoaderRun(tmp.getRoot(), LoaderRun.CLASSES, "-compilation=Linux64", "-source=empty", "-noupdate").finish();
        assertTrue(output, output.contains("Compilation is neither updatable nor available"));
    }

    /**
     * Build 3 has corrupt data and build 2 class bytes that the VM rejects: each start marks the
     * newest, the next one deletes it, until build 1 launches.
     */
    @Test
    public void damagedBuildsAreMarkedAndDeleted() throws Exception {
        // Program17 is the Linux64 folder, and build 1 is a valid copy of the application jar.
        File program = new File(tmp.getRoot(), "lanladex/Program17");
        LoaderRun.install(program, "Lanladex.1");
        byte[] startClass = readStartClass();
        writeBuild(new File(program, "Lanladex.2"), "not a class".getBytes("UTF-8"), false);
        writeBuild(new File(program, "Lanladex.3"), startClass, true);

        failsToStart();
        // The first failure leaves build 3 in place and adds a Lanladex.3.damaged file next to it.
        assertEquals(Arrays.asList("Lanladex.1", "Lanladex.2", "Lanladex.3", "Lanladex.3.damaged"), sorted(program));
        failsToStart();
        // The next start removes build 3 and its marker, then fails on build 2 and marks that one.
        assertEquals(Arrays.asList("Lanladex.1", "Lanladex.2", "Lanladex.2.damaged"), sorted(program));
        new LoaderRun(tmp.getRoot(), LoaderRun.CLASSES, "-compilation=Linux64", "-noupdate").launched(LAUNCHED + "1");
        // The successful launch of build 1 also clears away build 2 and its marker.
        assertEquals(Arrays.asList("Lanladex.1"), sorted(program));
    }

    private void failsToStart() throws Exception {
        String output = new LoaderRun(tmp.getRoot(), LoaderRun.CLASSES, "-compilation=Linux64", "-noupdate").finish();
        assertTrue(output, output.contains("Failed to start Lanladex"));
    }

    private static List<String> sorted(File dir) {
        // File.list returns names in no fixed order, so they are sorted before being compared with
        // the expected list.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static byte[] readStartClass() throws IOException {
        JarFile jar = new JarFile(LoaderRun.APP_JAR);
        try {
            return ZipUtil.readEntry(jar, jar.getEntry("com/lanladex/platform/Lanladex.class"));
        } finally {
            jar.close();
        }
    }

    /**
     * Writes a build whose only entry is the start class; corrupt overwrites the start of its
     * compressed data, so that inflating it fails.
     */
    private static void writeBuild(File file, byte[] startClass, boolean corrupt) throws IOException {
        String name = "com/lanladex/platform/Lanladex.class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry(name));
        out.write(startClass);
        // close finishes the entry and writes the central directory, so the bytes taken next form
        // a complete jar.
        out.close();
        byte[] jar = bytes.toByteArray();
        if (corrupt) {
            // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
            // The first copy of the name is the one in the entry's local header, which is where
            // the data follows.
            int data = new String(jar, "ISO-8859-1").indexOf(name) + name.length();
            // Four bytes right after that name are overwritten with 0xFF, which leaves the entry
            // listed but its data unreadable.
            Arrays.fill(jar, data, data + 4, (byte) 0xFF);
        }
        Files.write(file.toPath(), jar);
    }
}
