/*
 * Adds a write operation to an updatable compilation, taking the resource set, the names of added
 * entries, the updated items and a version.
 */
package com.lanladex.loader3.compilation;

import com.lanladex.loader3.classloader.IResourceItem;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public interface IWritableCompilation extends IUpdatableCompilation {

	void writeCompilation(ICompilationResources resources,
			HashSet<String> addedEntries, Collection<IResourceItem> updatedResources,
			int version) throws IOException;
}
