package com.lanladex.loader3.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Loads the classes, resources and native libraries of a compilation from its resource provider,
 * after asking the parent. Native libraries are written into libraryDir to be loaded from there.
 */
public class LanladexClassLoader extends ClassLoader {

	/**
	 * Set by the useexistingnativelibs option: a library file already in libraryDir is used as it
	 * is instead of being written again.
	 */
	private static boolean useExistingNativeLibs;

	private final IResourceItemProvider resources;
	/**
	 * null: a new directory under java.io.tmpdir, open to this user alone, made when the first
	 * library is written.
	 */
	private File libraryDir;

	public LanladexClassLoader(ClassLoader parent, IResourceItemProvider resources, File libraryDir) {
		super(parent);
		this.resources = resources;
		this.libraryDir = libraryDir;
	}

	public static void setUseExistingNativeLibs(boolean useExisting) {
		useExistingNativeLibs = useExisting;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		IResourceItem item = getItem(name.replace('.', '/') + ".class");
		if (item == null || item.getBytes() == null)
			throw new ClassNotFoundException(name);
		byte[] bytes = item.getBytes();
		try {
			return defineClass(name, bytes, 0, bytes.length);
		} catch (ClassFormatError e) {
			// The VM rejects the bytes, so the build they come from is damaged.
			resources.notifyResourceDamaged(item.getName());
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	protected URL findResource(String name) {
		IResourceItem item = getItem(name);
		return item == null ? null : item.getURL();
	}

	@Override
	protected Enumeration<URL> findResources(String name) {
		URL url = findResource(name);
		if (url == null)
			return Collections.enumeration(Collections.<URL>emptyList());
		return Collections.enumeration(Collections.singletonList(url));
	}

	@Override
	protected String findLibrary(String libraryName) {
		String fileName = System.mapLibraryName(libraryName);
		File libraryFile = new File(libraryDir, fileName);
		if (useExistingNativeLibs && libraryDir != null && libraryFile.exists())
			return libraryFile.getAbsolutePath();
		IResourceItem item = getItem(fileName);
		if (item == null || item.getBytes() == null)
			return null;
		try {
			if (libraryDir == null) {
				libraryDir = Files.createTempDirectory("lanladex").toFile();
				libraryFile = new File(libraryDir, fileName);
			}
			libraryDir.mkdirs();
			FileOutputStream out = new FileOutputStream(libraryFile);
			try {
				out.write(item.getBytes());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			UnsatisfiedLinkError err = new UnsatisfiedLinkError("IOException while writing " + libraryFile);
			err.initCause(e);
			throw err;
		}
		return libraryFile.getAbsolutePath();
	}

	private IResourceItem getItem(String name) {
		try {
			return resources.getResource(name);
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
