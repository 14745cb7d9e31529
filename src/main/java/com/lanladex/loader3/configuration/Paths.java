/*
 * Works out where an application keeps its files on the host platform. findBase picks a base
 * directory from the platform and the environment, findRoam derives a roaming directory from that
 * base, and resolvePath expands a leading home or environment-variable reference in a configured
 * path. Every method depends on the system and application name fixed at construction and on the
 * lanladex.dev system property, so findRoam is normally given the result of findBase.
 */
package com.lanladex.loader3.configuration;

import java.io.File;

public class Paths {
	protected static final String ROAM_PATH_SIMPLE = "Roaming";
	
	private final ESystem system;
	private final String applicationName;

	public Paths(ESystem system, String applicationName) {
		this.system = system;
		this.applicationName = applicationName;
	}
	
	/**
	 * Only Linux gets the name lowercased, using the default locale, so "MyApp" becomes "myapp";
	 * every other system keeps the name as given.
	 */
	String getBasePathName() {
		if (system == ESystem.LINUX) {
			return applicationName.toLowerCase();
		} else {
			return applicationName;
		}
	}

	/**
	 * Any value of the property switches dev mode on, even an empty one; only its absence turns it
	 * off.
	 */
	boolean isDev() {
		if (System.getProperty("lanladex.dev") != null) return true; else return false;
	}

	/**
	 * With the lanladex.dev property set, the base is relative to the working directory. On Windows,
	 * LOCALAPPDATA is preferred over APPDATA, and if neither is set the result is the home
	 * directory.
	 */
	public File findBase() {
		if (isDev()) {
			return new File(getBasePathName());
		}
		// Systems not listed here, and Windows when neither variable is set, leave the switch and
		// reach the home-directory fallback below.
		switch (system) {
		case XP :
		case VISTA :
		case WINDOWS7 :
			String s = System.getenv("LOCALAPPDATA");
			if (s != null) {
				return new File(s, getBasePathName());
			}
			s = System.getenv("APPDATA");
			if (s != null) {
				return new File(s, getBasePathName());
			}
			break;
		case LINUX :
			return new File(System.getProperty("user.home"), getBasePathName());
		case OSX :
			return new File(System.getProperty("user.home"), "Library/Application Support/" + getBasePathName());
		}
		// fallback
		return new File(System.getProperty("user.home"), getBasePathName());
	}

	public File findRoam(File basePath) {
		if (isDev()) {
			return new File(basePath, ROAM_PATH_SIMPLE);
		}
		switch (system) {
		case XP :
		case VISTA :
		case WINDOWS7 :
			String localAppDataPath = System.getenv("LOCALAPPDATA");
			String appDataPath = System.getenv("APPDATA");
			// On Windows the roaming directory is APPDATA plus the base name only when both
			// variables exist; otherwise, as on every other system, it is a Roaming subdirectory
			// of basePath.
			if (appDataPath != null && localAppDataPath != null) {
				return new File(appDataPath, getBasePathName());
			}
		}
		return new File(basePath, "Roaming");
	}

	public File resolvePath(String preference) {
		String prefix = null;
		int start = 0;

		switch (system) {
		case XP :
		case VISTA :
		case WINDOWS7 :
			// For "%APPDATA%\app", stop is 8, so the variable APPDATA is read and start 9 leaves
			// "\app" to append; a missing closing percent sign leaves prefix null.
			if (preference.startsWith("%")) {
				int stop = preference.indexOf('%', 1);
				if (stop >= 0) {
					prefix = System.getenv(preference.substring(1, stop));
					start = stop + 1;
				}
			}
			break;
		case LINUX :
		case OSX :
			if (preference.startsWith("~")) {
				prefix = System.getProperty("user.home");
				start = 1;
			} else if (preference.startsWith("$")) {
				int stop = preference.indexOf('/');
				if (stop == -1) stop = preference.length();
				prefix = System.getenv(preference.substring(1, stop));
				start = stop;
			}
			break;
		}
		// An unset or empty variable also lands here, so "%NOPE%\x" is returned literally.
		if (prefix == null || prefix.length() <= 0) {
			// fall back to the path as given
			return new File(preference);
		} else {
			return new File(prefix, preference.substring(start));
		}
	}
	
}
