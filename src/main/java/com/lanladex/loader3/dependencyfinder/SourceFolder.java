/*
 * Pairs a source folder path with an output string; both are set only by the constructor and never
 * change.
 */
package com.lanladex.loader3.dependencyfinder;

public class SourceFolder {
	private String path;
	private String output;
	public SourceFolder(String path, String output) {
		this.path = path;
		this.output = output;
	}
	public String getPath() {
		return path;
	}
	public String getOutput() {
		return output;
	}
	
}
