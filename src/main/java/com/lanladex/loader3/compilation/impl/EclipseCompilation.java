/*
 * Builds a class path for running straight from a development workspace. resolve asks
 * ProjectDependencyFinder for the start project of this compilation id, collects that project's
 * runtime class path and native library paths relative to the parent directory, and turns each
 * path into a file URL. createClassLoader and diagnostics only read the URLs that resolve stored,
 * so resolve has to run first; until then urls is null and diagnostics prints just its heading.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.ExtendedURLClassLoader;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.loader3.dependencyfinder.EclipseProject;
import com.lanladex.loader3.dependencyfinder.ProjectDependencyFinder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

public class EclipseCompilation extends LocalCompilation
{
	private LinkedHashSet<String> paths;
	private URL[] urls;
	private boolean resolved;


	public EclipseCompilation(byte compilationId, int buildNumber, boolean updater, ILoaderConfiguration config)
	{
		super(compilationId, buildNumber, updater, config);
	}

	@Override
	public boolean resolve() throws IOException
	{

		ProjectDependencyFinder pdf = new ProjectDependencyFinder();
		String project = pdf.getStartProject(compilationId);
		File searchRoot = new File("..");
		// The pattern matches project names that begin with "Lanladex System Support" followed by
		// at least one more character.
		EclipseProject runtimeProject = pdf.getProjectDependencies(searchRoot, project, Pattern.compile("Lanladex System Support.+"));
		paths = runtimeProject.getRuntimeClasspath(searchRoot);
		// Both sets go into one LinkedHashSet, so a path listed twice appears once and class path
		// entries keep their place ahead of the native library paths.
		paths.addAll(runtimeProject.getAllNativeLibPaths(searchRoot));

		// The array is sized from the set, one slot per path.
		urls = new URL[paths.size()];
		int cnt = 0;
		for (String path : paths)
		{
			try
			{
				File file = new File(path);
				urls[cnt++] = file.toURI().toURL();
				// Each URL is also echoed to standard output as it is made.
				System.out.println(urls[cnt-1]);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		}

		resolved = true;
		return resolved;
	}

	@Override
	public boolean isResolved()
	{
		return resolved;
	}

	@Override
	public ClassLoader createClassLoader(ClassLoader parent)
	{
		return new ExtendedURLClassLoader(urls, parent, config.getApplicationName());
	}

	@Override
	public void diagnostics(StringBuilder status)
	{
		status.append("  Eclipse Compilation\n");
		if (urls != null)
		{
			for (URL url : urls)
			{
				status.append("    ");
				status.append(url.toString());
				status.append("\n");
			}
		}
	}

}
