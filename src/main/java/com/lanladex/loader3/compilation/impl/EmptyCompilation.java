/*
 * Stands for a compilation with no content. It keeps only the id and build number it was given,
 * never resolves, returns null for both its class loader and its resources, and reports itself as
 * unresolved.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.ILocalCompilation;
import com.lanladex.loader3.compilation.IUpdatableCompilation;

public class EmptyCompilation implements ILocalCompilation, IUpdatableCompilation
{
	private final byte compilationId;
	private final int buildNumber;

	public EmptyCompilation(byte compilationId, int buildNumber)
	{
		this.compilationId=compilationId;
		this.buildNumber=buildNumber;
	}

	@Override
	public boolean resolve()
	{
		return false;
	}

	@Override
	public ClassLoader createClassLoader(ClassLoader parent)
	{
		return null;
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
		return false;
	}

	@Override
	public void diagnostics(StringBuilder status)
	{
		status.append("  Empty Compilation\n");
	}

	@Override
	public ICompilationResources getCompilationResources()
	{
		return null;
	}

	@Override
	public String toString()
	{
		// The text has the form "EmptyCompilation; ID: 3; Build: 12" for id 3 and build 12.
		StringBuilder buf=new StringBuilder();
		buf.append(this.getClass().getSimpleName())
		.append("; ID: ").append(compilationId)
		.append("; Build: ").append(buildNumber);

		return buf.toString();
	}

}
