/*
 * Compiles a small shared library with gcc and checks, in three setups, that loading and
 * initializing the class named NativeUser puts that library file where the test expects. First a
 * jar build in Program17, holding the class file and the library, is resolved through
 * FileSystemCompilation and LoaderConfiguration. Then ExtendedURLClassLoader is used over a
 * classes folder plus the library's folder, once with a set library directory and once with its
 * default. Each loader has no parent, so the class is defined by that loader and not taken from
 * the test class path.
 */
package com.lanladex.loader3.compilation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanladex.loader3.classloader.ExtendedURLClassLoader;
import com.lanladex.loader3.configuration.ESystem;
import com.lanladex.loader3.configuration.LoaderConfiguration;
import com.lanladex.loader3.configuration.TestConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * System.loadLibrary in a build's code finds the library that the build holds.
 */
public class NativeLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The class is read back from the test class path under this resource name and copied into
     * each build.
     */
    private static final String CLASS_FILE = NativeUser.class.getName().replace('.', '/') + ".class";

    @After
    public void clear() {
        // Cleared after each test, so the property cannot reach later tests in the same JVM.
        System.clearProperty("lanladex.configFile");
    }

    private File compileLibrary() throws Exception {
        File source = tmp.newFile("probe.c");
        Files.write(source.toPath(), "int probe(void) { return 1; }\n".getBytes("UTF-8"));
        File library = new File(tmp.newFolder("native"), System.mapLibraryName("probe"));
        // gcc must be on the PATH, and inheritIO shows its messages in the test output, so a
        // nonzero exit is easy to trace.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.getPath(), source.getPath()).inheritIO().start();
        assertEquals("gcc", 0, gcc.waitFor());
        return library;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        // Only the input is closed, because the jar receives more entries and is closed by the
        // caller.
        in.close();
    }

    @Test
    public void buildsInTheProgramFolderAndEclipseWorkspaces() throws Exception {
        File library = compileLibrary();
        File base = tmp.newFolder("base");
        File program = new File(base, "Program17");
        program.mkdirs();
        JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(program, "Lanladex.1").toPath()));
        jar.putNextEntry(new ZipEntry(CLASS_FILE));
        copy(getClass().getClassLoader().getResourceAsStream(CLASS_FILE), jar);
        // The library sits at the jar's root under the platform file name, next to the class file.
        jar.putNextEntry(new ZipEntry(library.getName()));
        copy(Files.newInputStream(library.toPath()), jar);
        jar.close();

        // Program17 under the base path matches compilation 17, which is how the build written
        // above is found.
        LoaderConfiguration config = TestConfig.load(ESystem.LINUX, tmp.getRoot(), "-basepath=" + base, "-compilation=Linux64");
        FileSystemCompilation compilation = new FileSystemCompilation((byte) 17, -1, false, config);
        assertTrue(compilation.resolve());
        ClassLoader loader = compilation.createClassLoader(null);
        // The second argument, true, initializes the class, and the loader must be the one that
        // defined it.
        assertSame(loader, Class.forName(NativeUser.class.getName(), true, loader).getClassLoader());
        // The library from build 1 is expected in the sibling folder lib.1.
        assertTrue(new File(program, "lib.1/" + library.getName()).isFile());

        File classes = tmp.newFolder("bin");
        File classFile = new File(classes, CLASS_FILE);
        classFile.getParentFile().mkdirs();
        Files.copy(getClass().getClassLoader().getResourceAsStream(CLASS_FILE), classFile.toPath());
        // A unique name from nanoTime keeps this loader apart from the later one named
        // "lanladex-test".
        ExtendedURLClassLoader eclipse = new ExtendedURLClassLoader(new URL[] { classes.toURI().toURL(),
                library.getParentFile().toURI().toURL() }, null, "lanladex-test-" + System.nanoTime());
        eclipse.setLibraryDirectory(new File(tmp.getRoot(), "eclipse-libs").getPath());
        assertSame(eclipse, Class.forName(NativeUser.class.getName(), true, eclipse).getClassLoader());
        // The library is read from the folder URL and copied into the directory that was set, not
        // loaded in place.
        assertTrue(new File(tmp.getRoot(), "eclipse-libs/" + library.getName()).isFile());

        // by default in a new folder under the temp folder that no other user may touch
        ExtendedURLClassLoader defaultDir = new ExtendedURLClassLoader(eclipse.getURLs(), null, "lanladex-test");
        Class.forName(NativeUser.class.getName(), true, defaultDir);
        File stored = new File(defaultDir.getLibraryDirectory(), library.getName());
        try {
            assertTrue(stored.isFile());
            assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(stored.getParentFile().toPath()));
        } finally {
            // The file is removed before its folder, because a folder that is not empty cannot be
            // deleted.
            stored.delete();
            stored.getParentFile().delete();
        }
    }
}
