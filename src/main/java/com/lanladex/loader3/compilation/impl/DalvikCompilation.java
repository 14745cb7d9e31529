/*
 * Runs an apk build on Android. resolve fixes the build number, taking the highest one on disk
 * when none was given, and picks the apk file. createClassLoader reads the file that resolve
 * picked, so resolve must run first. The loader class is looked up by reflection at run time.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;

/**
 * Runs a build from "Lanladex.<build>.apk" inside "Program<id>" under the base path, loaded through
 * Android's PathClassLoader.
 */
public class DalvikCompilation extends LocalCompilation {

	protected static final String LANLADEX_DALVIK_RESOURCE_PREFIX = "Lanladex.";
	protected static final String LANLADEX_DALVIK_RESOURCE_SUFFIX = ".apk";
	/**
	 * Fixed at construction; for example, id 12 gives "<base>/Program12".
	 */
	private final File programPath;
	/**
	 * Set by resolve and null before it runs.
	 */
	private File lanladexDalvikResource;
	private boolean resolved;

	public DalvikCompilation(final byte compilationId, final int buildNumber,
							 final boolean isUpdater,
							 final ILoaderConfiguration config) {
		super(compilationId, buildNumber, isUpdater, config);
		programPath = getProgramPath(config.getBasePath());
	}

	@Override
	public boolean resolve() {
		// -1 means no build was chosen, so the directory is scanned for the highest number.
		if (buildNumber == -1) {
			buildNumber = findMostRecentBuildNumber(programPath);
		}
		if (buildNumber != -1) {
			lanladexDalvikResource = getLanladexResource(programPath, buildNumber);
			// Resolved only if the apk exists and can be read. A build number without a file still
			// leaves buildNumber set, but resolved stays false.
			if (lanladexDalvikResource.canRead()) {
				resolved = true;
			} else {
				resolved = false;
			}
		} else {
			resolved = false;
		}
		return resolved;
	}

	@Override
	public boolean isResolved() {
		return resolved;
	}

	@Override
	public ClassLoader createClassLoader(final ClassLoader classLoaderParent) {
		try {
			// Outside Android, Class.forName throws; the catch below turns this into a null
			// loader. The PathClassLoader arguments are the apk path, the native library search
			// path (here the program directory) and the parent.
			Class<? extends ClassLoader> pathLoaderClass = Class.forName(
					"dalvik.system.PathClassLoader").asSubclass(
													 ClassLoader.class);
			Constructor<? extends ClassLoader> constructor = pathLoaderClass
													 .getConstructor(String.class, String.class,
																	 ClassLoader.class);
			return constructor.newInstance(lanladexDalvikResource.getAbsolutePath(),
								   programPath.getAbsolutePath(), classLoaderParent);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected File getProgramPath(final File basePath) {
		return new File(basePath, "Program" + compilationId);
	}

	protected File getLanladexResource(final File programPath,
									final int buildNumber) {
		// Creates the program directory as a side effect, even during resolve; the result of
		// mkdirs is not checked.
		programPath.mkdirs();
		return new File(programPath, LANLADEX_DALVIK_RESOURCE_PREFIX + buildNumber
						+ LANLADEX_DALVIK_RESOURCE_SUFFIX);
	}

	protected int findMostRecentBuildNumber(final File programPath) {
		// listFiles returns null when the directory is missing or unreadable, which leaves the
		// result at -1.
		File[] possibleResources = programPath.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.startsWith(LANLADEX_DALVIK_RESOURCE_PREFIX)
					&& name.endsWith(LANLADEX_DALVIK_RESOURCE_SUFFIX)) {
					return true;
				}
				return false;
			}
		});
		int mostRecentBuildNumber = -1;
		if (possibleResources != null) {
			for (File resource : possibleResources) {
				// For example, "Lanladex.1234.apk" becomes "1234.apk", which gives 1234. A name such
				// as "Lanladex.1.2.apk" leaves "1.2", which fails to parse and is skipped.
				String buildNumberStr = resource.getName().substring(
											LANLADEX_DALVIK_RESOURCE_PREFIX.length());
				int suffixIndex = buildNumberStr.lastIndexOf('.');
				if (suffixIndex < 0) {
					continue;
				}
				try {
					int buildNumber = Integer.parseInt(buildNumberStr
													   .substring(0, suffixIndex));
					// The highest value wins whatever order the files are listed in.
					if (mostRecentBuildNumber < buildNumber) {
						mostRecentBuildNumber = buildNumber;
					}
				} catch (NumberFormatException e) {
					// not a build number, skip this file
				}
			}
		}
		return mostRecentBuildNumber;
	}

	/**
	 * Prints null for the resource before resolve has run.
	 */
	public void diagnostics(StringBuilder out) {
		out.append("  Dalvik Compilation\n");
		out.append("    Compilation: ");
		out.append(getCompilationId());
		out.append("\n    Build number: ");
		out.append(getVersion());
		out.append("\n    Resolved: ");
		out.append(isResolved());
		out.append("\n    Program path: ");
		out.append(programPath);
		out.append("\n    Resource: ");
		out.append(lanladexDalvikResource);
		out.append("\n");
	}

}
