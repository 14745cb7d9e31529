/*
 * Immutable record of a library path and whether it is exported; both values are fixed at
 * construction.
 */
package com.lanladex.loader3.dependencyfinder;

public class Library {
	private final String path;
	private final boolean exported;
	
	public Library(String path, boolean exported) {
		this.path = path;
		this.exported = exported;
	}

	public String getPath() {
		return path;
	}

	public boolean isExported() {
		return exported;
	}
	
}
