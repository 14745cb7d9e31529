/*
 * Base for a compilation that keeps its id, build number, updater flag and loader configuration as
 * set by the constructor; subclasses implement the remaining interface methods.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

public abstract class LocalCompilation implements ILocalCompilation {
	
	protected final byte compilationId;
	/**
	 * Left non-final, so subclass code can change the build that getVersion reports.
	 */
	protected int buildNumber;
	protected final boolean updater;
	protected final ILoaderConfiguration config;
	
	public LocalCompilation(byte compilationId, int buildNumber, boolean updater, ILoaderConfiguration config) {
		this.compilationId = compilationId;
		this.buildNumber = buildNumber;
		this.updater = updater;
		this.config = config;
	}
	
	@Override
	public byte getCompilationId() {
		return this.compilationId;
	}
	
	@Override
	public int getVersion() {
		return this.buildNumber;
	}
	
	@Override
	public boolean isObfuscated() {
		return false;
	}
	
	public boolean isUpdaterCompilation() {
		return this.updater;
	}
}
