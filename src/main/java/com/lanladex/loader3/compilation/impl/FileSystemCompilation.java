/*
 * Manages a compilation stored as versioned jars named "<application name>.<build>" in a
 * "Program<id>" folder under the configured base path, with an optional second folder from the
 * alternateprogrampath option used as a fallback for reading. The constructor first clears
 * leftovers marked ".damaged"; resolve picks the requested or newest build and opens its jar as
 * ZipCompilationResources; createClassLoader hands that jar and the "lib.<build>" folder to
 * LanladexClassLoader. writeCompilation builds a new jar in a temp file, renames it into place,
 * re-resolves to it and marks old builds for deletion at exit.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.LanladexClassLoader;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Represents a Compilation loaded from the program directory / working directory.<br>
 */
public class FileSystemCompilation extends LocalCompilation implements IWritableCompilation
{

	/**
	 * Static, so a single jar write and rename runs at a time across all instances of this class.
	 */
	private final static Object ZIP_FILE_WRITE_LOCK=new Object();

	protected final static String LIB_PATH_PREFIX = "lib.";
	private final static String LANLADEX_RESOURCE_TEMP_POSTFIX=".tmp";
	private final static String ALTERNATE_COMPILATION_PATH = "alternateprogrampath";


	private boolean resolved;
	private final File programPath;
	private File lanladexResource;
	private ZipCompilationResources lanladexResourceZip;
	private final File alternateProgramPath;
	/**
	 * Application name plus a dot, e.g. "App.", so build 12 is stored as "App.12".
	 */
	private final String resourcePrefix;


	/**
	 * Creates a new Compilation.<br><br>
	 *
	 */
	public FileSystemCompilation(byte compilationId, int buildNumber, boolean isUpdater, ILoaderConfiguration config)
	{
		super(compilationId, buildNumber, isUpdater, config);
		resourcePrefix=config.getApplicationName()+'.';
		programPath=getProgramPath(config.getBasePath());
		cleanupDamagedFiles(programPath);
		String altCompilation=config.getOption(ALTERNATE_COMPILATION_PATH);
		if(altCompilation==null)
			alternateProgramPath=null;
		else{
			alternateProgramPath=getProgramPath(new File(altCompilation));
			cleanupDamagedFiles(alternateProgramPath);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder buf=new StringBuilder();
		buf.append(this.getClass().getSimpleName()).append("; ");

		if(resolved)
			buf.append(lanladexResource);
		else
			buf.append(programPath).append(';').append(resourcePrefix);

		return buf.toString();
	}


	/**
	 * For each "<prefix>...damaged" marker, the resource file of the same name without the suffix
	 * is deleted. The marker goes only once that file is gone, so a failed delete keeps it for the
	 * next start; "App.12.damaged" removes "App.12" and then itself.
	 */
	private void cleanupDamagedFiles(final File path)
	{
		File[] damagedFiles=path.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				if(name.startsWith(resourcePrefix) && name.endsWith(".damaged")){
					return true;
				}
				return false;
			}
		});
		// listFiles gives null when the folder is missing or cannot be read.
		if(damagedFiles!=null){
			for(File damagedFile : damagedFiles){
				String fileName=damagedFile.getName();
				String fileNameNoPostfix=fileName.substring(0, fileName.length()-".damaged".length());
				File lanladexResourceFile=new File(path, fileNameNoPostfix);
				if(! (lanladexResourceFile.exists() && !lanladexResourceFile.delete()))
				{
					damagedFile.delete();
				}
			}
		}
	}

	public boolean resolve() throws IOException
	{
		// A build of -1 means "take the newest": the main folder is searched first, the alternate
		// folder only if the main one has none.
		if(buildNumber==-1)
			buildNumber=findMostRecentBuildNumber(programPath);
		if(buildNumber==-1 && alternateProgramPath!=null)
			buildNumber=findMostRecentBuildNumber(alternateProgramPath);

		if(buildNumber!=-1){
			lanladexResource=getLanladexResource(programPath, buildNumber);
			// The alternate folder is tried for the same build only when the main copy is
			// unreadable.
			if( ! lanladexResource.canRead() && alternateProgramPath!=null)
				lanladexResource=getLanladexResource(alternateProgramPath, buildNumber);

			if(lanladexResource.canRead()){
				lanladexResourceZip=new ZipCompilationResources(compilationId, buildNumber, new JarFile(lanladexResource));
				resolved=true;
			}else{
				resolved=false;
			}
		}else{
			resolved=false;
		}
		return resolved;
	}

	public boolean isResolved()
	{
		return resolved;
	}

	public ClassLoader createClassLoader(ClassLoader parent)
	{
		return new LanladexClassLoader(parent, lanladexResourceZip, getLibraryDir());
	}

	/**
	 * Id 3 gives "<base>/Program3".
	 */
	protected File getProgramPath(File base)
	{
		return new File(base, "Program"+compilationId);
	}

	/**
	 * Always under the main program folder, even when the jar was read from the alternate one.
	 */
	protected File getLibraryDir()
	{
		return new File(programPath, LIB_PATH_PREFIX+buildNumber);
	}

	/**
	 * Creates the folder as a side effect, so callers that only look for a file still leave it on
	 * disk.
	 */
	protected File getLanladexResource(File path, int buildNumber)
	{
		path.mkdirs();
		return new File(path, resourcePrefix+buildNumber);
	}


	/**
	 * Returns the largest number found after the last dot of any name with the prefix, or -1 when
	 * there is none or the folder is missing. With "App.7", "App.12" and "App.13.tmp", the temp
	 * name ends in "tmp", fails to parse and is skipped, so the result is 12.
	 */
	protected int findMostRecentBuildNumber(File path)
	{
		File[] lanladexFiles=path.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				if(name.startsWith(resourcePrefix))
					return true;
				return false;
			}
		});
		int buildNumber=-1;
		if(lanladexFiles!=null)
		{
			for (File file : lanladexFiles)
			{
				String name=file.getName();
				int pos=name.lastIndexOf('.');
				try
				{
					int n=Integer.parseInt(name.substring(pos+1));
					if(buildNumber<n)
						buildNumber=n;
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		return buildNumber;
	}

	@Override
	public void writeCompilation(ICompilationResources resources, HashSet<String> itemsInNewJar,
			Collection<IResourceItem> newItems, int newVersion) throws IOException
	{
		// Passing itemsInNewJar requires resources. With itemsInNewJar null the jar is built from
		// newItems alone.
		assert resources!=null || itemsInNewJar==null;
		// The new jar needs the main program folder; the alternate folder is only read from.
		if(programPath==null)
			throw new IOException("Cannot write Compilation - programPath is null");
		programPath.mkdirs();
		synchronized(ZIP_FILE_WRITE_LOCK)
		{
			// The jar is written under a ".tmp" name first, so a half-written file never carries
			// the name resolve looks for.
			File toWriteFile=new File(programPath, resourcePrefix+newVersion+LANLADEX_RESOURCE_TEMP_POSTFIX);
			Manifest manifest=new Manifest();
			Attributes attr=manifest.getMainAttributes();
			// String.valueOf(1.0) gives "1.0".
			attr.put(Attributes.Name.MANIFEST_VERSION, String.valueOf(1.0));
			attr.put(Attributes.Name.IMPLEMENTATION_VERSION, String.valueOf(newVersion));

			final ZipOutputStream zos=new JarOutputStream(new FileOutputStream(toWriteFile), manifest);
			// Records directory entries already written, so each directory appears once in the
			// jar.
			HashSet<String> dirs=new HashSet<String>();
			try { 
				// Old entries whose names are in itemsInNewJar are left out; every item in
				// newItems is then written after them.
				if(itemsInNewJar!=null && resources!=null ){	// null = create from scratch
					for (IResourceItem ri : resources) 
					{
						if (!itemsInNewJar.contains(ri.getName())){
							writeEntry(zos, dirs, ri);
						}
					}
				}
				for (IResourceItem ri : newItems){
					writeEntry(zos, dirs, ri);			
				}
			} finally {
				// Closed in finally so the file handle is released even when writing an entry
				// fails.
				zos.close();
			}

			// The jar is checked before it takes the final name.
			ZipUtil.verifyZipFile(toWriteFile);
			rename(toWriteFile, getLanladexResource(programPath, newVersion));			
		}
		// The new build becomes current only after the rename; resolve then opens the new jar, and
		// a failure there is raised as an IOException.
		buildNumber=newVersion;
		if(!resolve())
			throw new IOException("Resolve of updated Compilation failed");
		cleanup(String.valueOf(newVersion));
	}

	/**
	 * An existing target is deleted first, because File.renameTo may refuse to overwrite; failing
	 * either step throws and leaves the temp file in place.
	 */
	private void rename(File src, File dst) throws IOException
	{
		if(dst.exists() && !dst.delete())
			throw new IOException("Could not delete old Compilation resource: "+dst.getAbsolutePath());
		if(src.renameTo(dst)==false)
			throw new IOException("Rename of updated Compilation resource failed: "+src.getAbsolutePath()+" to "+dst.getAbsolutePath());
	}

	/**
	 * Marks for deletion at exit any prefix or "lib." entry whose name, with a dot appended, does
	 * not contain the current version between dots, once it is older than seven days. For version
	 * 13, "App.12." lacks ".13." and is a candidate, while "lib.13." and "App.13.tmp." contain it
	 * and are kept.
	 */
	private void cleanup(final String currentVersion)
	{

		File[] obsolete=programPath.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				if(name.startsWith(resourcePrefix) || name.startsWith(LIB_PATH_PREFIX)){
					if(!(name+'.').contains('.'+currentVersion+'.'))
						return true;
				}
				return false;
			}
		});
		if(obsolete!=null){
			for(File f : obsolete){
				// 1000*60*60*24*7 is 604,800,000 ms, seven days, which still fits in an int.
				if((f.lastModified()+(1000*60*60*24*7))<Calendar.getInstance().getTimeInMillis()){
					// Deleted at exit in the reverse order of registration: the folder is
					// registered first, so that its files are gone when it is deleted.
					f.deleteOnExit();
					if(f.isDirectory()){
						// Only the folder's direct children are registered.
						for(File f1 : f.listFiles())
							f1.deleteOnExit();
					}
				}
			}
		}
	}

	private void writeEntry(final ZipOutputStream zos, final HashSet<String> dirs, IResourceItem ri)
			throws IOException 
	{
		// Items without bytes are skipped, and so is the manifest, since JarOutputStream already
		// wrote one carrying the new version.
		if(ri.getBytes()!=null && !"META-INF/MANIFEST.MF".equals(ri.getName()))
		{
			createDirIfNotExisting(zos, dirs, ri.getName());
			ZipEntry nie=new ZipEntry(ri.getName());
			// The item's version travels in the entry's extra field.
			nie.setExtra(ZipUtil.encodeVersion(ri.getVersion()));			
			zos.putNextEntry(nie);			
			zos.write(ri.getBytes());
			zos.closeEntry();			
		}	
	}

	/**
	 * Recurses so parents come first: "a/b/C.class" writes "a/" and then "a/b/". A name whose only
	 * slash is at position 0 gets no directory entry.
	 */
	private void createDirIfNotExisting(final ZipOutputStream zos, final HashSet<String> dirs, final String name) throws IOException 
	{
		int last = name.lastIndexOf('/');
		if (last > 0 ) {
			String dirName = name.substring(0, last);
			if (!dirs.contains(dirName)) {
				createDirIfNotExisting(zos, dirs, dirName);
				dirs.add(dirName);
				zos.putNextEntry(new ZipEntry(dirName+"/"));
				zos.closeEntry();
			}
		}		
	}


	/**
	 * When unresolved, opens the newest jar in the main folder only; with none found the build is
	 * -1, whose file is normally absent, so null is returned. A jar opened here is a new
	 * ZipCompilationResources that the caller must close, as diagnostics does.
	 */
	public ICompilationResources getCompilationResources() throws IOException
	{
		if(isResolved())
		{
			return lanladexResourceZip;
		}

		int newestBuildNumber=findMostRecentBuildNumber(programPath);
		File newestFile=getLanladexResource(programPath, newestBuildNumber);			
		if (newestFile.canRead()) {
			JarFile jar = new JarFile(newestFile);
			return new ZipCompilationResources(compilationId, newestBuildNumber, jar);
		}
		return null;
	}

	@Override
	public void diagnostics(StringBuilder status)
	{
		status.append("  Filesystem Compilation\n");
		status.append("    Compilation: ").append(getCompilationId()).append("\n");
		status.append("    Build number: ").append(getVersion()).append("\n");
		status.append("    Resolved: ").append(isResolved()).append("\n");
		status.append("    Program path: ").append(programPath);
		status.append(programPath.exists()?" (existing)":" (not existing)");
		status.append("\n");
		status.append("    Alternate Program path: ").append(alternateProgramPath).append("\n");
		status.append("    Resource: ").append(lanladexResource).append("\n");
		try
		{
			// An error reading the newest jar leaves that line out of the report. A jar opened
			// only for this line is closed again.
			ICompilationResources mostRecentCompilationVersion=getCompilationResources();
			if(mostRecentCompilationVersion!=null)
			{
				status.append("  Most recent Compilation version: ").append(mostRecentCompilationVersion.getVersion()).append("\n");
				if(mostRecentCompilationVersion!=lanladexResourceZip)
					((ZipCompilationResources)mostRecentCompilationVersion).close();
			}
		}
		catch (IOException e)
		{
		}
	}

}
