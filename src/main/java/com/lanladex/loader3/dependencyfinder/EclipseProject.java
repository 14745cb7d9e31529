/*
 * Holds one Eclipse project's entries as read from its .classpath (project references, source
 * folders, jars, container entries, native library paths and output folder) and turns them into
 * file paths under a workspace directory passed as pathPrefix. The jar, native-path and classpath
 * queries walk the graph of referenced projects recursively through each reference's linked
 * project, so references must be linked before these are called. Results are LinkedHashSets, so
 * their order follows the walk and a path reached twice appears once.
 */
package com.lanladex.loader3.dependencyfinder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class EclipseProject {
	private String name;
	private ArrayList<EclipseProjectReference> dependantProjects;
	private ArrayList<SourceFolder> sourceFolders;
	private ArrayList<Library> jars;
	private ArrayList<String> eclipseLibraries;
	private ArrayList<String> nativeLibPaths;
	private String outputPath;
	public EclipseProject(String name) {
		this.name = name;
		dependantProjects = new ArrayList<EclipseProjectReference>();
		sourceFolders = new ArrayList<SourceFolder>();
		jars = new ArrayList<Library>();
		eclipseLibraries = new ArrayList<String>();
		nativeLibPaths = new ArrayList<String>();
	}
		/**
		 * Passes fullClasspath true down the whole walk, so every jar and every referenced project
		 * is included, exported or not.
		 */
		public LinkedHashSet<String> getRuntimeClasspath(File pathPrefix) {
			return getClasspath(pathPrefix, true, true);
		}
		/**
		 * Includes all of this project's own jars and direct references, but deeper levels
		 * contribute only exported jars and references, because children are walked with
		 * resolveAll false.
		 */
		public LinkedHashSet<String> getCompileClasspath(File pathPrefix) {
			return getClasspath(pathPrefix, false, true);
		}
		public LinkedHashSet<EclipseProject> getAllProjects() {
			LinkedHashSet<EclipseProject> result = new LinkedHashSet<EclipseProject>();
			result.add(this);
			for (EclipseProjectReference ep : dependantProjects) {
				result.addAll(ep.getProject().getAllProjects());
			}
			return result;
		}
		public LinkedHashSet<File> getAllJars(File pathPrefix) {
			LinkedHashSet<File> result = new LinkedHashSet<File>();
			for (Library j : jars) {
				// A leading slash marks a workspace-relative path: "/B/y.jar" becomes
				// pathPrefix/B/y.jar, while "lib/x.jar" in project A becomes
				// pathPrefix/A/lib/x.jar.
				if (j.getPath().startsWith("/")) {
					result.add(new File(pathPrefix, j.getPath().substring(1)));
				} else {
					result.add(new File(new File(pathPrefix, name), j.getPath()));
				}
			}
			for (EclipseProjectReference ep : dependantProjects) {
				result.addAll(ep.getProject().getAllJars(pathPrefix));
			}
			return result;
		}
		public LinkedHashSet<String> getAllNativeLibPaths(File pathPrefix) {
			LinkedHashSet<String> result = new LinkedHashSet<String>();
			for (String nativePath : nativeLibPaths) {
				// Native paths are resolved against the workspace directory itself, not against
				// this project's folder.
				result.add(new File(pathPrefix, nativePath).getAbsolutePath());
			}
			for (EclipseProjectReference ep : dependantProjects) {
				result.addAll(ep.getProject().getAllNativeLibPaths(pathPrefix));
			}
			return result;
		}
		private LinkedHashSet<String> getClasspath(File pathPrefix, boolean fullClasspath, boolean resolveAll) {
			LinkedHashSet<String> result = new LinkedHashSet<String>();
			// The output folder always comes first, also for a referenced project whose jars and
			// references are otherwise filtered.
			result.add(getOutputPath(pathPrefix).getAbsolutePath());
			for (Library j : jars) {
				if (fullClasspath || resolveAll || j.isExported()) {
					if (j.getPath().startsWith("/")) {
						result.add(new File(pathPrefix, j.getPath().substring(1)).getAbsolutePath());
					} else {
						result.add(new File(new File(pathPrefix, name), j.getPath()).getAbsolutePath());
					}			
				}
			}
			for (EclipseProjectReference ep : dependantProjects) {
				if (fullClasspath || resolveAll || ep.isExported()) {
					// resolveAll is dropped after the first level, which is what lets isExported
					// filter the deeper levels when fullClasspath is false.
					result.addAll(ep.getProject().getClasspath(pathPrefix, fullClasspath, false));
				}
			}
			return result;
		}
		public String getName() {
			return name;
		}
		public void addDependantProject(EclipseProjectReference reference) {
			dependantProjects.add(reference);
		}
		/**
		 * Returns the live list; ProjectDependencyFinder iterates it to link each reference to its
		 * project.
		 */
		public ArrayList<EclipseProjectReference> getDependantProjects() {
			return dependantProjects;
		}
		public void addSourceFolder(SourceFolder folder) {
			sourceFolders.add(folder);
		}
		public ArrayList<SourceFolder> getSourceFolders() {
			return sourceFolders;
		}
		public void addJar(Library library) {
			jars.add(library);
		}
		public ArrayList<Library> getJars() {
			return jars;
		}
		public void addEclipseLibrary(String path) {
			eclipseLibraries.add(path);
		}
		public ArrayList<String> getEclipseLibraries() {
			return eclipseLibraries;
		}
		public void addNativeLibPath(String nativeLibPath) {
			nativeLibPaths.add(nativeLibPath);
		}
		public ArrayList<String> getNativeLibPaths() {
			return nativeLibPaths;
		}
		public void setOutputPath(String outputPath) {
			this.outputPath = outputPath;
		}
		public String getOutputPath() {
			return outputPath;
		}
		public File getOutputPath(File pathPrefix) {
			// The stored output path is taken as relative to this project's folder under
			// pathPrefix.
			return new File(new File(pathPrefix, name), outputPath);
		}

	}
