/*
 * Resolves native libraries for classes defined by this loader by copying them out of its
 * resources onto disk. findLibrary turns a short name into the platform file name, then
 * findLibraryFullName checks the cache of earlier copies, searches the resource root, then an
 * OS-specific folder. storeLibrary writes a found stream into the library directory and returns
 * the copy's canonical path. The directory and the name-to-path cache are shared by every lookup,
 * and the directory is fixed on the first copy unless it was set before.
 */
package com.lanladex.loader3.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.util.HashMap;

public class ExtendedURLClassLoader extends URLClassLoader {
    /**
     * Null until setLibraryDirectory is called or the first library is copied.
     */
    private File libraryDir;

    /**
     * Prefix handed to Files.createTempDirectory when the directory is made lazily.
     */
    private String tempDirPrefix;

    /**
     * Maps a platform file name such as "libfoo.so" to the canonical path of its copy, so repeat
     * lookups return without copying again.
     */
    private HashMap<String, String> loadedLibraries;

    public ExtendedURLClassLoader(URL[] urls, ClassLoader parent, String libName) {
        super(urls, parent);
        init(libName);
    }

    public ExtendedURLClassLoader(URL[] urls, ClassLoader parent,
            String libName, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
        init(libName);
    }

    private void init(String libName) {
        // By default the directory is made under java.io.tmpdir when the first library is stored:
        // a new one, open to this user alone, whose name starts with libName. Until then
        // getLibraryDirectory returns null. setLibraryDirectory replaces it, and later copies go to
        // the new place.
        tempDirPrefix = libName;
        loadedLibraries = new HashMap<String, String>();
    }
    public String getLibraryDirectory() {
        return libraryDir == null ? null : libraryDir.getAbsolutePath();
    }

    /**
     * Only records the path; storeLibrary creates the directory with mkdirs when it is first
     * needed. Entries already cached keep their old paths.
     */
    public void setLibraryDirectory(String libraryDir) {
        this.libraryDir = new File(libraryDir);
    }

    /**
     * ClassLoader calls this from System.loadLibrary; a null result lets the JVM search
     * java.library.path instead. On Linux, for example, "foo" is looked up as "libfoo.so".
     */
    protected String findLibrary(String libraryName) {
        return findLibraryFullName(System.mapLibraryName(libraryName));
    }

    private String findLibraryFullName(String libName) {
        String path = loadedLibraries.get(libName);
        if (path != null) {
            return path;
        }
        // The first attempt uses the bare file name at the root of the loader's resources.
        InputStream in = getResourceAsStream(libName);
        if (in != null) {
            return storeLibrary(in, libName);
        } else {
            // Builds a path such as "Linux/amd64/5.4/lib/libfoo.so" after all whitespace is
            // removed, so that "Mac OS X" becomes "MacOSX".
            StringBuffer sb = new StringBuffer();
            sb.append(removeWhiteSpace(System.getProperty("os.name")));
            sb.append('/');
            sb.append(removeWhiteSpace(System.getProperty("os.arch")));
            sb.append('/');
            sb.append(removeWhiteSpace(System.getProperty("os.version")));
            sb.append("/lib/");
            sb.append(libName);
            in = getResourceAsStream(sb.toString());
            if (in != null) {
                return storeLibrary(in, libName);
            }
            // When a ".dylib" name is not found, the lookup is retried once with ".jnilib". The
            // retried name no longer ends in ".dylib", so it cannot recurse again.
            String oldExt = ".dylib";
            if (libName.endsWith(oldExt)) {
                String jnilib = libName.substring(0, libName.length()
                        - oldExt.length())
                        + ".jnilib";
                return findLibraryFullName(jnilib);
            }
            return null;
        }
    }

    private String storeLibrary(InputStream in, String libName) {
        // Only a directory given through setLibraryDirectory can be missing here. The stream is
        // closed before throwing because the caller never gets it back.
        if (libraryDir != null && !libraryDir.exists()) {
            if (!libraryDir.mkdirs()) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
                throw new UnsatisfiedLinkError(
                        "Directory to store native libraries could not be created: "
                                + libraryDir.getAbsolutePath());
            }
        }
        try {
            try {
                if (libraryDir == null) {
                    // Created on the first copy, then reused by every later copy.
                    libraryDir = Files.createTempDirectory(tempDirPrefix).toFile();
                }
                FileOutputStream out = null;
                try {
                    // A file of the same name already in the directory is overwritten.
                    File targetFile = new File(libraryDir, libName);
                    out = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[65536];
                    int count = -1;
                    // read returns -1 only at the end of the stream, so the loop copies everything
                    // in 64 KiB pieces.
                    while ((count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                    }
                    // Cached only after a complete copy, so a failed copy leaves no entry and the
                    // next lookup tries again.
                    loadedLibraries.put(libName, targetFile.getCanonicalPath());
                    return targetFile.getCanonicalPath();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            } finally {
                // Runs on success and on failure, after the output stream has been closed.
                in.close();
            }
        } catch (IOException ex) {
            // IOException is reported as UnsatisfiedLinkError, which is the error library loading
            // throws, with the original exception kept as its cause.
            UnsatisfiedLinkError err = new UnsatisfiedLinkError(
                    "IOException while loading " + libName);
            err.initCause(ex);
            throw err;
        }
    }

    /**
     * Drops every character for which Character.isWhitespace is true, including spaces in the
     * middle.
     */
    private String removeWhiteSpace(String s) {
        StringBuffer cleared = new StringBuffer();
        char[] chars = s.toCharArray();
        for (char c : chars) {
            if (!Character.isWhitespace(c)) {
                cleared.append(c);
            }
        }
        return cleared.toString();
    }
}
