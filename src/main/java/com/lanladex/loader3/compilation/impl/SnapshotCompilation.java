/*
 * Loads a compilation from a single snapshot jar, named by the compilationjar option or by a fixed
 * default name, instead of from versioned build files. resolve opens that jar as
 * ZipCompilationResources. createClassLoader combines it with the fixed "lib.SNAPSHOT" folder, and
 * diagnostics reports the chosen file.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.LanladexClassLoader;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public class SnapshotCompilation extends LocalCompilation
{
	protected final static String COMPILATION_JAR="compilationjar";

	protected final static String LIB_PATH_PREFIX = "lib.";

	private boolean resolved;
	private File lanladexResource;
	private ZipCompilationResources lanladexResourceZip;

	public SnapshotCompilation(byte compilationId, int buildNumber, boolean isUpdater, ILoaderConfiguration config)
	{
		super(compilationId, buildNumber, isUpdater, config);
	}

	@Override
	public boolean resolve() throws IOException
	{
		// The jar comes from the compilationjar option or "Lanladex.SNAPSHOT.jar", resolved against
		// the working directory when relative. The build number is kept as passed, not read from
		// the jar.
		String resourceName = config.getOption(COMPILATION_JAR);
		if(resourceName != null)
			lanladexResource=new File(resourceName);
		else
			lanladexResource=new File("Lanladex.SNAPSHOT.jar");

		// A missing or unreadable file gives false without an exception, while a readable file
		// that is not a valid jar makes JarFile throw an IOException.
		if(lanladexResource.canRead())
		{
			lanladexResourceZip=new ZipCompilationResources(compilationId, buildNumber, new JarFile(lanladexResource));
			resolved=true;
		}
		else
			resolved=false;

		return resolved;
	}

	@Override
	public boolean isResolved()
	{
		return resolved;
	}

	/**
	 * Needs a successful resolve first; until then lanladexResourceZip is null.
	 */
	@Override
	public ClassLoader createClassLoader(ClassLoader parent)
	{
		return new LanladexClassLoader(parent, lanladexResourceZip, getLibraryDir());
	}

	protected File getLibraryDir()
	{
		// A relative path, resolved against the working directory and shared by every snapshot
		// whatever its build number.
		return new File(LIB_PATH_PREFIX+"SNAPSHOT");
	}

	@Override
	public void diagnostics(StringBuilder status)
	{
		status.append("  Snapshot Compilation\n");
		status.append("    Compilation: ").append(getCompilationId()).append("\n");
		status.append("    Build number: ").append(getVersion()).append("\n");
		status.append("    Resolved: ").append(isResolved()).append("\n");
		status.append("    Resource: ").append(lanladexResource).append("\n");
	}

}
