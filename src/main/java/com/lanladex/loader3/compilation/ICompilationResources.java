/*
 * Lets a compilation's resource items be iterated or looked up by name, alongside a
 * compilation-wide version and id.
 */
package com.lanladex.loader3.compilation;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.IResourceItemProvider;

public interface ICompilationResources extends Iterable<IResourceItem>,IResourceItemProvider{
	int getVersion();
	byte getCompilationId();
}
