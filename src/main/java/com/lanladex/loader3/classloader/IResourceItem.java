/*
 * Describes a named resource with a version, its bytes and a URL for reading them.
 */
package com.lanladex.loader3.classloader;

import java.net.URL;

public interface IResourceItem {
	short NON_EXISTING_VERSION = -1;

	String getName();

	short getVersion();

	byte[] getBytes();

	URL getURL();
}
