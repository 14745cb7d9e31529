/*
 * Represents one jar entry as a resource item that has only a jar: URL, built from the jar file's
 * path and the entry name, with no version and no bytes of its own.
 */
package com.lanladex.loader3.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.jar.JarFile;

public class ZipResourceItem implements IResourceItem {

    private final String name;
    private final URL url;

    public ZipResourceItem(String name, JarFile jarFile)
            throws MalformedURLException {
        this.name = name;
        File zipFile = new File(jarFile.getName());
        URI uri = zipFile.toURI();
        // For example, entry "a/B.class" in /tmp/x.jar gives "jar:file:/tmp/x.jar!/a/B.class".
        url = new URL("jar:" + uri.toString() + "!/" + name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public short getVersion() {
        return NON_EXISTING_VERSION;
    }

    @Override
    public byte[] getBytes() {
        // Always empty; the entry's content can only be reached through getURL.
        return new byte[0];
    }

    @Override
    public URL getURL() {
        return url;
    }

}
