package com.lanladex.loader3.classloader;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Keeps the array as given and getBytes returns that same array, so changes made by any holder
 * show in later reads.
 */
public class ResourceItem implements IResourceItem {
	protected String name;
	protected short version;
	protected byte[] data;

	public ResourceItem(String name, short version, byte[] data) {
		this.name = name;
		this.version = version;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public short getVersion() {
		return version;
	}

	public byte[] getBytes() {
		return data;
	}

	public URL getURL() {
		try {
			// Passing the handler means the "lanladex" protocol needs no registration. Each call
			// builds a new URL over the current bytes.
			return new URL("lanladex", null, 0, name,
					new ByteArrayURLStream(data));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
