/*
 * Stands for the compilation that is already running. It is always resolved and has nothing to
 * load, and createClassLoader returns the parent itself, so classes keep coming from the current
 * loader chain.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ILocalCompilation;

/**
 * The SelfCompilation class represents the currently running Compilation
 */
public class SelfCompilation implements ILocalCompilation
{
	private final byte compilationId;
	private final int buildNumber;

	public SelfCompilation(byte compilationId, int buildNumber)
	{
		this.compilationId=compilationId;
		this.buildNumber=buildNumber;
	}

	@Override
	public boolean resolve()
	{
		return true;
	}

	@Override
	public ClassLoader createClassLoader(ClassLoader parent)
	{
		return parent;
	}

	@Override
	public byte getCompilationId()
	{
		return compilationId;
	}

	@Override
	public int getVersion()
	{
		return buildNumber;
	}

	@Override
	public boolean isObfuscated()
	{
		return false;
	}

	@Override
	public boolean isResolved()
	{
		return true;
	}

	@Override
	public void diagnostics(StringBuilder status)
	{
		status.append("  Self Compilation\n");
	}

}
