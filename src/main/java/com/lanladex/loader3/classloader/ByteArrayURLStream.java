package com.lanladex.loader3.classloader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of URLs over a resource held in memory: opening such a URL reads the given bytes.
 */
public class ByteArrayURLStream extends URLStreamHandler {
	private final byte[] data;

	public ByteArrayURLStream(byte[] data) {
		this.data = data;
	}

	@Override
	protected URLConnection openConnection(URL url) {
		return new URLConnection(url) {
			@Override
			public void connect() {
				connected = true;
			}

			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(data);
			}
		};
	}
}
