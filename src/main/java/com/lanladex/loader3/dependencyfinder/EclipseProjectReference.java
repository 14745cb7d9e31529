/*
 * Pairs a referenced project's name with an exported flag and its resolved project, which stays
 * null until setProject attaches it.
 */
package com.lanladex.loader3.dependencyfinder;

public class EclipseProjectReference {
	private String name;
	private boolean exported;
	private EclipseProject project;
	
	public EclipseProjectReference(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setProject(EclipseProject project) {
		this.project = project;
	}

	public EclipseProject getProject() {
		return project;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	/**
	 * False until setExported(true) is called.
	 */
	public boolean isExported() {
		return exported;
	}
	
}
