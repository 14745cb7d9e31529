package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.classloader.LanladexClassLoader;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IUpdatableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Compilation loaded from a jar on this class's own class path. The whole jar is read into memory
 * during resolve.
 */
public class JarInternalCompilation extends LocalCompilation implements IUpdatableCompilation
{
	protected final static String COMPILATION_JAR="compilationjar";
	protected final static String UPDATER_COMPILATION_JAR = "updatercompilationjar";
	private final static String DEFAULT_UPDATER_COMPILATION_JAR = "lanladex/autoupdate-obf.jar";

	private HashMap<String, IResourceItem> resources;
	/**
	 * Native libraries go into a new directory under the system temp directory, open to this user
	 * alone, which the class loader makes when it writes the first one (null).
	 */
	private File libraryDir=null;
	private String resourceName;
	private JarCompilationResources jarCompilationResources;


	public JarInternalCompilation(byte compilationId, int buildNumber, boolean isUpdater, ILoaderConfiguration config)
	{
		super(compilationId, buildNumber, isUpdater, config);
	}

	@Override
	public String toString()
	{
		if (jarCompilationResources != null)
		{
			return new StringBuilder().append(this.getClass().getSimpleName()).append("; ").append(jarCompilationResources)
					.toString();
		}
		
		return new StringBuilder().append(this.getClass().getSimpleName()).append("; ID: ")
				.append(compilationId).append("; Build: ").append(buildNumber).toString();		
	}

	/**
	 * Picks the resource name. The updater uses its option or the default jar. Otherwise a build
	 * of -1 takes the name from the compilationjar option and the build from that name's suffix,
	 * and a known build uses "lanladex/Lanladex.<build>".
	 */
	public boolean resolve()
	{
		if(isUpdaterCompilation()){
			resourceName=config.getOption(UPDATER_COMPILATION_JAR);
			if(resourceName==null)
				resourceName=DEFAULT_UPDATER_COMPILATION_JAR;	
		}
		else{
			if(buildNumber==-1){
				resourceName=config.getOption(COMPILATION_JAR);
				buildNumber=getBuildNumber(resourceName);
			}else{
				resourceName="lanladex/Lanladex."+buildNumber;
			}
		}
				
		ClassLoader cl=getClass().getClassLoader();	
		InputStream is=resourceName==null?null:cl.getResourceAsStream(resourceName);
		if(is!=null){
			try
			{
				JarInputStream jarIs=new JarInputStream(is);
				// JarInputStream reads the manifest itself. For the updater it supplies the build
				// when none was known, from the Implementation-Version that FileSystemCompilation
				// writes.
				Manifest manifest=jarIs.getManifest();
				if (isUpdaterCompilation() && manifest != null && buildNumber == -1)
					readBuildNumberFromManifest(manifest);

				try {
					ZipEntry ze=jarIs.getNextEntry();
					resources = new HashMap<String, IResourceItem>(512);
					while(ze!=null)
					{
						// Each entry is read fully before closeEntry. Its version comes from the
						// zip extra data.
						resources.put(ze.getName(), new ResourceItem(ze.getName(), ZipUtil.extractVersion(ze), readResource(jarIs)));
						jarIs.closeEntry();
						ze=jarIs.getNextEntry();
					}
				} finally {
					jarIs.close();
				}
				jarCompilationResources=new JarCompilationResources(compilationId, buildNumber, resources, manifest);
			}
			catch (IOException e)
			{
			}
		}
		// A read error leaves any earlier result in place, so this is true only if some resolve
		// has succeeded.
		if(jarCompilationResources!=null)
			return true;
		else
			return false;
	}

	private void readBuildNumberFromManifest(Manifest manifest) {
		String version = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		if (version != null) {
			try {
				buildNumber = Integer.parseInt(version);
			} catch (NumberFormatException ex) {
				// ignore
			}
		}
		
	}

	public ICompilationResources getCompilationResources()
	{
		if(isResolved())
		{
			return jarCompilationResources;
		}

		// When unresolved, tries a fresh instance for the build named in the option. A non-updater
		// instance with a known build loads "lanladex/Lanladex.<build>", not the option's name. Returns
		// null if the name has no numeric suffix.
		String compilationJar = config.getOption(isUpdaterCompilation()?UPDATER_COMPILATION_JAR:COMPILATION_JAR);
		int build=getBuildNumber(compilationJar);
		if (build!=-1){
			JarInternalCompilation jic=new JarInternalCompilation(compilationId, build, isUpdaterCompilation(), config);
			if(jic.resolve())
				return jic.getCompilationResources();
		}		
		return null;
	}

	private byte[] readResource(ZipInputStream jarIs) throws IOException
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream(1024);
		byte[] buf=new byte[1024];
		int len;
		while((len=jarIs.read(buf))!=-1)
		{
			baos.write(buf, 0, len);
		}
		return baos.toByteArray();
	}

	/**
	 * Parses the text after the last dot, e.g. "lanladex/Lanladex.57" gives 57; with no dot the whole
	 * string is tried. Returns -1 for null or non-numeric input.
	 */
	private int getBuildNumber(String compilationJar)
	{
		if(compilationJar==null)
			return -1;
		int pos=compilationJar.lastIndexOf('.');
		try
		{
			return Integer.parseInt(compilationJar.substring(pos+1));
		}
		catch (NumberFormatException e)
		{
			
		}
		return -1;
	}

	public boolean isResolved()
	{
		if(jarCompilationResources!=null)
			return true;
		return false;
	}

	public ClassLoader createClassLoader(ClassLoader parent)
	{
		if(jarCompilationResources!=null){
			return new LanladexClassLoader(parent, jarCompilationResources, libraryDir);
		}
		return null;
	}


	@Override
	public void diagnostics(StringBuilder status)
	{
		status.append("  Jar Compilation\n");
		status.append("    Compilation: ").append(getCompilationId()).append("\n");
		status.append("    Build number: ").append(getVersion()).append("\n");
		status.append("    Resolved: ").append(isResolved()).append("\n");
		status.append("    Resource: ").append(resourceName).append(" (");
		status.append(resources==null?0:resources.size()).append(" resources)\n");
	}

}
