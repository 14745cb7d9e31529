/*
 * Reads Eclipse .classpath files from a workspace directory and builds a graph of EclipseProject
 * objects for a starting project and the projects it references. getStartProject maps a
 * compilation id to the name of the project to start from. getProjectDependencies parses that
 * project's .classpath with the nested SAX handler, which fills the project, and then recurses
 * into each referenced project. A name-keyed cache shared across the recursion means each
 * referenced project is parsed once and shared by all references to it; the root is then queried
 * for classpaths and native paths, as main shows.
 */
package com.lanladex.loader3.dependencyfinder;

import com.lanladex.loader3.compilation.ICompilation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectDependencyFinder {
	
	/**
	 * Maps compilation ids to starter projects (that is the only projects we're interested in here) 
	 * @param compilation
	 * @return the project name or <code>null</code> if the id is unknown
	 */
	public String getStartProject(byte compilation) {
		// Ids are signed bytes, so anything at or above COUNT or below zero is rejected here, and
		// the default branch below only sees in-range ids that no case names.
		if (compilation >= ICompilation.COUNT || compilation < 0) {
			System.err.println("Don't know which project belongs to compilation id " + compilation 
					+ " (outside the known range 0-" + (ICompilation.COUNT-1) + ")");
			return null;
		}
		// Several ids map to the same project, and "Lanladex Starter Windows" is returned by two
		// separate groups.
		switch (compilation) {
		case ICompilation.WINDOWS:
		case ICompilation.WINDOWS_TEST:
		case ICompilation.WINDOWS_TRUNK:
		case ICompilation.CLOUDBOXONLINERESTORE_WINDOWS:
		case ICompilation.CLOUDBOXONLINERESTORE_WINDOWS_TEST:
		case ICompilation.CLOUDBOXONLINERESTORE_WINDOWS_TRUNK:
		case ICompilation.WINDOWS_DEV:
		case ICompilation.WINDOWS_DEV2:
			return "Lanladex Starter Windows";
		case ICompilation.MAC_OS:
		case ICompilation.MAC_OS_TEST:
		case ICompilation.MAC_OS_TRUNK:
		case ICompilation.CLOUDBOXONLINERESTORE_MAC_OS:
		case ICompilation.CLOUDBOXONLINERESTORE_MAC_OS_TEST:
		case ICompilation.CLOUDBOXONLINERESTORE_MAC_OS_TRUNK:
		case ICompilation.MAC_OS_DEV:
		case ICompilation.MAC_OS_DEV2:
			return "Lanladex Starter Mac";
		case ICompilation.LINUX:
		case ICompilation.LINUX_TEST:
		case ICompilation.LINUX_TRUNK:
		case ICompilation.CLOUDBOXONLINERESTORE_LINUX:
		case ICompilation.CLOUDBOXONLINERESTORE_LINUX_TEST:
		case ICompilation.CLOUDBOXONLINERESTORE_LINUX_TRUNK:
		case ICompilation.LINUX_DEV:
		case ICompilation.LINUX_DEV2:
			return "Lanladex Starter Linux";
		case ICompilation.SERVER:
		case ICompilation.SERVER_TEST:
		case ICompilation.SERVER_MANUEL:
		case ICompilation.SERVER_TRUNK:
		case ICompilation.SERVER_LAB:
			return "Lanladex Server Management";
		case ICompilation.NAS:
		case ICompilation.NAS_TEST:
		case ICompilation.NAS_PLAIN:
		case ICompilation.NAS_DALVIK:
			return "Lanladex Starter NAS";
		case ICompilation.UPDATER:
			return "Lanladex Autoupdate";
		case ICompilation.WINDOWS64:
		case ICompilation.WINDOWS64_TEST:
		case ICompilation.WINDOWS64_TRUNK:
		case ICompilation.CLOUDBOXONLINERESTORE_WINDOWS64:
		case ICompilation.CLOUDBOXONLINERESTORE_WINDOWS64_TEST:
		case ICompilation.CLOUDBOXONLINERESTORE_WINDOWS64_TRUNK:
		case ICompilation.WINDOWS64_DEV:
		case ICompilation.WINDOWS64_DEV2:
			return "Lanladex Starter Windows";
		case ICompilation.LINUX64:
		case ICompilation.LINUX64_TEST:
		case ICompilation.LINUX64_TRUNK:
		case ICompilation.CLOUDBOXONLINERESTORE_LINUX64:
		case ICompilation.CLOUDBOXONLINERESTORE_LINUX64_TEST:
		case ICompilation.CLOUDBOXONLINERESTORE_LINUX64_TRUNK:
		case ICompilation.LINUX64_DEV:
		case ICompilation.LINUX64_DEV2:
			return "Lanladex Starter 64 Linux";
		case ICompilation.MAC_OS64:
		case ICompilation.MAC_OS64_TEST:
		case ICompilation.MAC_OS64_TRUNK:
		case ICompilation.CLOUDBOXONLINERESTORE_MAC_OS64:
		case ICompilation.CLOUDBOXONLINERESTORE_MAC_OS64_TEST:
		case ICompilation.CLOUDBOXONLINERESTORE_MAC_OS64_TRUNK:
		case ICompilation.MAC_OS64_DEV:
		case ICompilation.MAC_OS64_DEV2:
			return "Lanladex Starter 64 Mac";
		case ICompilation.WEB_SERVER:
		case ICompilation.WEB_SERVER_TEST:
		case ICompilation.WEB_SERVER_TRUNK:
			return "Lanladex Server Web";
		case ICompilation.BLOCK_SERVER:
		case ICompilation.BLOCK_SERVER_TEST:
		case ICompilation.BLOCK_SERVER_TRUNK:
			return "Lanladex Server Block";
		case ICompilation.CONTENT:
		case ICompilation.CONTENT_TEST:
		case ICompilation.CONTENT_TRUNK:
			return "Lanladex Starter Content";
		case ICompilation.ADMIN_TOOL_LINUX64:
		case ICompilation.ADMIN_TOOL_LINUX64_NRO:
			return "Lanladex Tool Support Linux";		
		case ICompilation.ADMIN_TOOL_WIN:
		case ICompilation.ADMIN_TOOL_WIN_NRO:
			return "Lanladex Tool Support Windows";		
		case ICompilation.ADMIN_TOOL_MAC:
		case ICompilation.ADMIN_TOOL_MAC_NRO:
			return "Lanladex Tool Support Mac";		
		case ICompilation.ONECHUNKDATA_SERVER:
		case ICompilation.ONECHUNKDATA_SERVER_TEST:
		case ICompilation.ONECHUNKDATA_SERVER_TRUNK:
			return "Lanladex Server OneChunkData";		
		default:
			// Only reached for an in-range id without a project, so the id can be used to look up
			// its name in NAMES.
			System.err.println("Don't know which project belongs to compilation " + ICompilation.NAMES[compilation] 
					+ " (" + compilation + ")");
			return null;
		}
	}

	/**
	 * Creates the root project, then parses and links the whole graph. Parser setup and XML errors
	 * are rethrown as IOException carrying only their message.
	 */
	public EclipseProject getProjectDependencies(File baseDir, String projectName, Pattern projectExcludes) throws IOException {
		// The cache is new for each call, so separate calls never share EclipseProject instances.
		HashMap<String, EclipseProject> cache = new HashMap<String, EclipseProject>();
		EclipseProject result = new EclipseProject(projectName);
		try {
			getProjectDependencies(baseDir, result, cache, projectExcludes);
		} catch (ParserConfigurationException pce) {
			throw new IOException(pce.getMessage());
		} catch (SAXException se) {
			throw new IOException(se.getMessage());
		}
		return result;
	}

	protected void getProjectDependencies(File baseDir, EclipseProject context, HashMap<String, EclipseProject> cache, Pattern projectExcludes) throws IOException, ParserConfigurationException, SAXException {
		// The project's .classpath is expected at baseDir/<project name>/.classpath.
		File projectDir = new File(baseDir, context.getName());
		File classpath = new File(projectDir, ".classpath"); //$NON-NLS-1$
		ClassfileParser xml = new ClassfileParser(classpath, context, projectExcludes);
		xml.parse(); // now we know all our direct dependencies
		for (EclipseProjectReference child : context.getDependantProjects()) {
			// A project already seen under this name is reused, so a project shared by two others
			// is parsed once and both references point at the same object.
			if (cache.containsKey(child.getName())) {
				child.setProject(cache.get(child.getName()));
			} else {
				EclipseProject childProject = new EclipseProject(child.getName());
				child.setProject(childProject);
				// The child goes into the cache before recursing, so a later reference to it from
				// further down finds it instead of parsing it again.
				cache.put(child.getName(), childProject);
				getProjectDependencies(baseDir, childProject, cache, projectExcludes);
			}
		}
	}
	
	/**
	 * Demonstration run: resolves a fixed project in a fixed workspace, skipping every project
	 * whose name matches the pattern, then prints its runtime classpath followed by its native
	 * library paths.
	 */
	public static void main(String args[]) throws Exception {
		ProjectDependencyFinder pdf = new ProjectDependencyFinder();
		File baseDir = new File("/Users/developer/workspace");
		EclipseProject root = pdf.getProjectDependencies(baseDir, "Lanladex Starter Mac", Pattern.compile("Lanladex System Support.+")); //$NON-NLS-1$
		for (String p : root.getRuntimeClasspath(baseDir)) {
				System.out.println(p);
		}
		for (String p : root.getAllNativeLibPaths(baseDir)) {
			System.out.println(p);
		}
	}
	
	/**
	 * A SAX parser for Eclipse .classpath files
	 */
	static class ClassfileParser extends DefaultHandler {
		private final File classpath;
		private final EclipseProject project;
		private final Pattern projectExcludes;
		
		/**
		 * The assertion only runs with assertions enabled; otherwise a missing file surfaces as an
		 * IOException from parse.
		 */
		public ClassfileParser(File classpath, EclipseProject project, Pattern projectExcludes) {
			assert classpath.exists() : classpath + " does not exist";
			this.classpath = classpath;
			this.project = project;
			this.projectExcludes = projectExcludes;
		}
		
		/**
		 * Each call builds a new parser and streams the file through this handler, which appends
		 * entries to the project, so calling it twice would add every entry twice.
		 */
		public void parse() throws SAXException, IOException, ParserConfigurationException {
		     SAXParserFactory factory = SAXParserFactory.newInstance();
		     // do not resolve external entities
		     factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		     factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		     SAXParser saxParser = factory.newSAXParser();
		     saxParser.parse(classpath, this );
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// These locals are reset on every element, so attributes from one classpathentry never
			// carry over into the next.
			String kind = null;
			String path = null;
			String output = null;
			boolean exported = false;
			// Attribute order does not matter: all four are collected first and the kind is acted
			// on after the loop.
			if ("classpathentry".equals(qName)) {
				for (int i=0; i<attributes.getLength(); i++) {
					String curName = attributes.getQName(i);
					if ("path".equals(curName)) {
						path = attributes.getValue(i);
					}
					if ("kind".equals(curName)) {
						kind = attributes.getValue(i);
					}
					if ("output".equals(curName)) {
						output = attributes.getValue(i);
					}
					if ("exported".equals(curName)) {
						// Only the exact value "true" marks an entry exported; any other value, or
						// no attribute at all, counts as not exported.
						exported = "true".equals(attributes.getValue(i));
					}
				}
				if ("src".equals(kind)) {
					// A src path starting with a slash names another workspace project, so
					// "/Common" becomes a reference to Common; any other src path is a source
					// folder of this project.
					if (path != null && path.startsWith("/")) {
						EclipseProjectReference p = new EclipseProjectReference(path.substring(1));
						p.setExported(exported);
						boolean ignoreProject = false;
						if (projectExcludes != null) {
							// matches() must cover the whole name, so the pattern "Lib.+" excludes
							// "LibCore" but not "MyLib"; excluded projects are never added, parsed
							// or put on any classpath.
							ignoreProject = projectExcludes.matcher(p.getName()).matches();
						}
						if (!ignoreProject) {
							project.addDependantProject(p); 
						}
					} else {
						SourceFolder p = new SourceFolder(path, output);
						project.addSourceFolder(p); 
					}
				}
				// lib entries become jars, which EclipseProject later resolves against either the
				// workspace or the project folder depending on a leading slash.
				if ("lib".equals(kind)) {
					Library j = new Library(path, exported);
					project.addJar(j);
				}
				// Container entries are kept as plain strings; none of EclipseProject's path
				// queries use them.
				if ("con".equals(kind)) {
					project.addEclipseLibrary(path);
				}
				// A later output entry replaces an earlier one.
				if ("output".equals(kind)) {
					project.setOutputPath(path);
				}
			}
			String attrName = null;
			String attrValue = null;
			// attribute elements are read independently of their enclosing classpathentry, so a
			// native library path attribute is added to the project whatever entry it sits in.
			if ("attribute".equals(qName)) {
				for (int i=0; i<attributes.getLength(); i++) {
					String curName = attributes.getQName(i);
					if ("name".equals(curName)) {
						attrName = attributes.getValue(i);
					}
					if ("value".equals(curName)) {
						attrValue = attributes.getValue(i);
					}
				}
				// The constant is compared first, so a missing name attribute simply fails the
				// check; the value is added as given, even when it is null.
				if (ProjectDependencyFinder.LIBRARY_PATHENTRY.equals(attrName)) {
					project.addNativeLibPath(attrValue);
				}
			}
		}
	}
	/**
	 * Attribute name under which .classpath entries record a native library directory.
	 */
	private static final String LIBRARY_PATHENTRY = "org.eclipse.jdt.launching.CLASSPATH_ATTR_LIBRARY_PATH_ENTRY"; //$NON-NLS-1$

}
