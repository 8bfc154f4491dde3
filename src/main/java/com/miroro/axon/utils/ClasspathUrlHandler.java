package com.miroro.axon.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A {@link URLStreamHandler} for "classpath:" URLs: the path is a resource found through the
 * class loader given.
 */
public class ClasspathUrlHandler extends URLStreamHandler {

	private final ClassLoader classLoader;

	public ClasspathUrlHandler(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// The URL's path is the resource name. For example,
		// "classpath:example-axon-configuration.xml" looks up "example-axon-configuration.xml".
		final URL resourceUrl = classLoader.getResource(url.getPath());
		// A missing resource throws here rather than returning a null connection.
		if (resourceUrl == null) {
			throw new IOException("Classpath resource not found: " + url.getPath());
		}
		return resourceUrl.openConnection();
	}
}
