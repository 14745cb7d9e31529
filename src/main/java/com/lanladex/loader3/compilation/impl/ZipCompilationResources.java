/*
 * Serves the resources of one compilation from a jar/zip archive, tagging each resource with the
 * version stored in its entry's extra field. Single lookups go through getResource, and the nested
 * iterator walks the archive's file entries in archive order, skipping directories. When reading
 * an entry fails with a zip format error or a premature end of data, the archive is flagged by
 * creating an empty sibling file ending in ".damaged"; other I/O errors are only passed on. The
 * archive handle is held for the object's whole life and released by close.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.classloader.ZipResourceItem;
import com.lanladex.loader3.compilation.ICompilationResources;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class ZipCompilationResources implements ICompilationResources {

    /**
     * Keeps one entry prefetched, so hasNext is just a null check and next both builds the current
     * item and advances to the following file entry.
     */
    static class ZipCompilationIterator implements Iterator<IResourceItem> {
        private final Enumeration<? extends ZipEntry> entries;
        private ZipEntry nextEntry;
        private final ZipFile zipFile;

        public ZipCompilationIterator(ZipFile file) {
            this.zipFile = file;
            entries = file.entries();
            nextEntry = getNextNonDirectoryEntry();
        }

        public boolean hasNext() {
            return nextEntry != null;
        }

        /**
         * Iterator.next cannot throw checked exceptions, so read failures are wrapped in
         * RuntimeException; the prefetched entry only advances after a successful read, so a
         * failed call leaves the same entry pending.
         */
        public IResourceItem next() {
            try {
                if (nextEntry == null)
                    throw new NoSuchElementException();

                ResourceItem resourceItem = new ResourceItem(nextEntry.getName(),
                        ZipUtil.extractVersion(nextEntry),
                        ZipUtil.readEntry(zipFile, nextEntry));
                nextEntry = getNextNonDirectoryEntry();
                return resourceItem;
            } catch (ZipException e) {
                markDamaged(zipFile.getName());
                throw new RuntimeException(e);
            } catch (EOFException e) {
                markDamaged(zipFile.getName());
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns null once the enumeration is exhausted; for entries "a/", "a/B.class" it skips
         * "a/" and returns "a/B.class".
         */
        private ZipEntry getNextNonDirectoryEntry() {
            ZipEntry entry = null;
            while (entries.hasMoreElements()
                    && entry == null) {
                entry = entries.nextElement();
                if (entry.isDirectory())
                    entry = null;
            }
            return entry;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    static final String DAMAGED_COMPILATION_POSTFIX = ".damaged";

    private final byte compilationId;

    private final int version;

    private final JarFile zipFile;

    public ZipCompilationResources(byte compilationId, int version, JarFile zipFile) {
        this.compilationId = compilationId;
        this.version = version;
        this.zipFile = zipFile;
    }

    public byte getCompilationId() {
        return compilationId;
    }

    public int getVersion() {
        return version;
    }

    public IResourceItem getResource(String resourceName) throws IOException {
        ZipEntry entry = zipFile.getEntry(resourceName);

        // A missing or directory entry yields a directory item only when the requested name ends
        // with "/"; any other name, such as "a" for a directory entry "a/", gives null.
        if (entry == null || entry.isDirectory()) {
            if (resourceName.endsWith("/"))
                return new ZipResourceItem(resourceName, zipFile);
            else
                return null;
        } else {
            try {
                return new ResourceItem(resourceName,
                        ZipUtil.extractVersion(entry),
                        ZipUtil.readEntry(zipFile, entry));
            } catch (ZipException e) {
                markDamaged(zipFile.getName());
                throw e;
            } catch (EOFException e) {
                markDamaged(zipFile.getName());
                throw e;
            }
        }
    }

    /**
     * For "/data/app.jar" the marker is "/data/app.jar.damaged"; an existing marker is left as it
     * is, and a failure to create one is ignored so the caller's original exception still
     * surfaces.
     */
    private static void markDamaged(String fileName) {
        File file = new File(fileName);
        File damagedFile = new File(file.getParentFile(), file.getName()
                + ZipCompilationResources.DAMAGED_COMPILATION_POSTFIX);
        try {
            damagedFile.createNewFile();
        } catch (IOException e) {
        }
    }

    public Iterator<IResourceItem> iterator() {
        return new ZipCompilationIterator(zipFile);
    }

    /**
     * Returns null both when reading the manifest fails and when the archive has none.
     */
    public Manifest getManifest() {
        try {
            return zipFile.getManifest();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The path argument is not used; any damaged resource flags the whole archive.
     */
    public void notifyResourceDamaged(String resourcePath) {
        markDamaged(zipFile.getName());
    }

    public String toString() {
        return "Zip " + zipFile.getName() + ", comp: " + compilationId + ", version: " + version + ", resources: "
                + zipFile.size();
    }

    /**
     * Package-private, so only code in this package can release the archive.
     */
    void close() throws IOException {
        zipFile.close();
    }

}
