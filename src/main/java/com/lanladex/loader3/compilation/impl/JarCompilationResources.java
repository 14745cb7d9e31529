/*
 * Holds a compilation's entries in memory as a map from entry name to item, together with the jar
 * manifest, the compilation id and the version. Iteration walks the map's values, and lookup is by
 * exact entry name. Holding no file, it has nothing to repair, so damage notices are ignored.
 */
package com.lanladex.loader3.compilation.impl;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.compilation.ICompilationResources;

import java.util.Iterator;
import java.util.Map;
import java.util.jar.Manifest;

class JarCompilationResources implements ICompilationResources
{

	private final byte compilationId;
	private final int version;
	private final Map<String,IResourceItem> resources; 
	private final Manifest manifest; 
	
	public JarCompilationResources(byte compilationId, int version,
			Map<String, IResourceItem> resources, Manifest manifest)
	{
		super();
		this.compilationId = compilationId;
		this.version = version;
		// The caller's map is stored without a copy, so later changes to it show through here.
		this.resources = resources;
		this.manifest = manifest;
	}

	@Override
	public byte getCompilationId()
	{
		return compilationId;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public Iterator<IResourceItem> iterator()
	{
		// The order of iteration is whatever the supplied map gives.
		return resources.values().iterator();
	}

	@Override
	public IResourceItem getResource(String name)
	{
		if(resources!=null)
			return resources.get(name);
		else
			return null;
	}

	@Override
	public Manifest getManifest()
	{
		return manifest;
	}

	@Override
	public void notifyResourceDamaged(String resourceName)
	{
	}

	@Override
	public String toString()
	{
		StringBuilder buf=new StringBuilder();
		buf.append("Jar, comp: ");
		buf.append(compilationId);
		buf.append(", version: ").append(version);
		
		// The count is the number of map entries, e.g. "Jar, comp: 3, version: 12, resources:
		// 840".
		buf.append(", resources: ").append(resources.size());
		
		return buf.toString();
	}
	
}
