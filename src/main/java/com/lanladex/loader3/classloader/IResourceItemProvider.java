package com.lanladex.loader3.classloader;

import java.io.IOException;
import java.util.jar.Manifest;

/**
 * Supplies a class loader with resources and their manifest, and takes reports about resources
 * that turned out to be unusable.
 */
public interface IResourceItemProvider {
	/**
	 * Returns information about a resource, including but not limited to the
	 * data bytes and version info.
	 */
	IResourceItem getResource(String name) throws IOException,
			InterruptedException;

	Manifest getManifest();

	/**
	 * Informs the resource provider that a specific resource seems to be
	 * damaged. What to do about that is up to the implementation, possible
	 * actions are out of scope of this interface.
	 * 
	 * @param name
	 *            the identifier of the compilation service in case of online
	 *            updates and the full path and file name in case of local
	 *            resources.
	 */
	void notifyResourceDamaged(String name);

}
