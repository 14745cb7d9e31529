/*
 * Builds LanladexClassLoader over an in-memory Provider and checks how it loads classes, serves
 * resources and places native libraries. Class bytes are copied from this test's own Probe class,
 * so a loader with no parent defines its own copy, while one with a parent returns the original.
 * Bytes the VM rejects must be reported to the provider as damaged. A subclass exposes
 * findLibrary, so the test can check where library bytes are written and when an existing file is
 * overwritten. setUseExistingNativeLibs is static and is reset after every test.
 */
package com.lanladex.loader3.classloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanladexClassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exists only so its class file can be read from the test class path and handed to the
     * provider.
     */
    public static class Probe {
    }

    /**
     * Resources held in memory, and the names reported damaged.
     */
    static class Provider implements IResourceItemProvider {
        /**
         * Every item gets version 1, and lookups by a name that was not put return null.
         */
        final Map<String, IResourceItem> items = new HashMap<String, IResourceItem>();
        final List<String> damaged = new ArrayList<String>();

        void put(String name, byte[] bytes) {
            items.put(name, new ResourceItem(name, (short) 1, bytes));
        }

        public IResourceItem getResource(String name) {
            return items.get(name);
        }

        public Manifest getManifest() {
            return null;
        }

        public void notifyResourceDamaged(String name) {
            damaged.add(name);
        }
    }

    @After
    public void resetOption() {
        // The option is static, so it is set back to false, or it would carry into later tests in
        // the same JVM.
        LanladexClassLoader.setUseExistingNativeLibs(false);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void loadsClassesParentFirstAndReportsRejectedBytes() throws Exception {
        // Resource form of the nested name, e.g.
        // com/lanladex/loader3/classloader/LanladexClassLoaderTest$Probe.class.
        String path = Probe.class.getName().replace('.', '/') + ".class";
        Provider provider = new Provider();
        provider.put(path, read(Probe.class.getClassLoader().getResourceAsStream(path)));
        provider.put("bad/Broken.class", new byte[] { 1, 2, 3 });

        // With a null parent, Probe is not found through any parent, so the loader defines it from
        // the provider's bytes.
        LanladexClassLoader own = new LanladexClassLoader(null, provider, tmp.getRoot());
        Class<?> loaded = own.loadClass(Probe.class.getName());
        assertSame(own, loaded.getClassLoader());
        // A second request returns the class already defined instead of defining it again.
        assertSame(loaded, own.loadClass(Probe.class.getName()));
        LanladexClassLoader withParent = new LanladexClassLoader(getClass().getClassLoader(), provider, tmp.getRoot());
        // With the test's class loader as parent, the parent's Probe wins, which shows the lookup
        // goes to the parent first.
        assertSame(Probe.class, withParent.loadClass(Probe.class.getName()));

        try {
            // A name the provider does not hold throws without being reported as damaged.
            own.loadClass("bad.Missing");
            fail();
        } catch (ClassNotFoundException e) {
            assertTrue(provider.damaged.isEmpty());
        }
        try {
            // Three bytes are not a class, so defining fails, and the resource path, not the class
            // name, is reported.
            own.loadClass("bad.Broken");
            fail();
        } catch (ClassNotFoundException e) {
            assertEquals(Collections.singletonList("bad/Broken.class"), provider.damaged);
        }
    }

    @Test
    public void resourcesAreReadFromTheirItems() throws Exception {
        Provider provider = new Provider();
        provider.put("data/hello.txt", "hello".getBytes("UTF-8"));
        LanladexClassLoader loader = new LanladexClassLoader(null, provider, tmp.getRoot());
        URL url = loader.getResource("data/hello.txt");
        // Resources are served through URLs of the loader's own protocol, and both openStream and
        // getResourceAsStream yield the item's bytes.
        assertEquals("lanladex", url.getProtocol());
        assertEquals("hello", new String(read(url.openStream()), "UTF-8"));
        assertEquals("hello", new String(read(loader.getResourceAsStream("data/hello.txt")), "UTF-8"));
        assertEquals(Collections.singletonList(url.toString()), urls(loader, "data/hello.txt"));
        assertNull(loader.getResource("data/missing.txt"));
        assertTrue(urls(loader, "data/missing.txt").isEmpty());
    }

    private static List<String> urls(ClassLoader loader, String name) throws Exception {
        List<String> result = new ArrayList<String>();
        for (URL url : Collections.list(loader.getResources(name)))
            result.add(url.toString());
        return result;
    }

    /**
     * Opens findLibrary, which System.loadLibrary calls.
     */
    static class Libraries extends LanladexClassLoader {
        Libraries(IResourceItemProvider resources, File libraryDir) {
            super(null, resources, libraryDir);
        }

        String find(String name) {
            return findLibrary(name);
        }
    }

    @Test
    public void nativeLibrariesAreWrittenIntoTheLibraryDir() throws Exception {
        // The platform file name, e.g. libprobe.so on Linux, which the provider stores under that
        // exact name.
        String fileName = System.mapLibraryName("probe");
        // The folder does not exist yet, so find has to create it before writing.
        File libraryDir = new File(tmp.getRoot(), "Program17/lib.1");
        File libraryFile = new File(libraryDir, fileName);
        Provider provider = new Provider();
        provider.put(fileName, new byte[] { 1, 2 });
        Libraries loader = new Libraries(provider, libraryDir);

        assertEquals(libraryFile.getAbsolutePath(), loader.find("probe"));
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(libraryFile.toPath()));
        // An unknown library returns null and leaves no file behind.
        assertNull(loader.find("missing"));
        assertFalse(new File(libraryDir, System.mapLibraryName("missing")).exists());

        // A file changed on disk is replaced with the provider's bytes on the next find, while the
        // option is off.
        Files.write(libraryFile.toPath(), new byte[] { 7 });
        loader.find("probe");
        assertArrayEquals("written again", new byte[] { 1, 2 }, Files.readAllBytes(libraryFile.toPath()));
        Files.write(libraryFile.toPath(), new byte[] { 7 });
        // With the option on, the file already on disk is returned as it is.
        LanladexClassLoader.setUseExistingNativeLibs(true);
        assertEquals(libraryFile.getAbsolutePath(), loader.find("probe"));
        assertArrayEquals("used as it is", new byte[] { 7 }, Files.readAllBytes(libraryFile.toPath()));

        // no library dir, as for a jar on the class path: a new folder that no other user may touch
        File stored = new File(new Libraries(provider, null).find("probe"));
        try {
            assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(stored.toPath()));
            assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(stored.getParentFile().toPath()));
        } finally {
            // The file is removed first, because File.delete does not remove a folder that is not
            // empty.
            stored.delete();
            stored.getParentFile().delete();
        }
    }
}
