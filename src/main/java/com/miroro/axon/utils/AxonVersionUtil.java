/*
 * Reads the library version once, while the class initializes, from a "version.properties"
 * resource opened through a classpath URL handler, then serves it from getVersion. The lookup uses
 * the current thread's context class loader. If the file cannot be read, or it has no "version"
 * key, the initializer throws IllegalStateException and the class fails to load.
 */
package com.miroro.axon.utils;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This class provides version of messaging-jms-client jar.
 *
 */

public final class AxonVersionUtil {

	private static final Logger LOG = Logger.Factory.getLogger();

	private static final String VERSION_FILE = "version.properties";

	private static final String PROP_VERSION = "version";

	private static final String PROP_ARTIFACTID = "artifactId";

	private static String version = "";

	private AxonVersionUtil() {
	}

	/**
	 * This method provides the version read from the version file.
	 *
	 * @return Version
	 */
	public static String getVersion() {
		return version;
	}

	static {
		try {
			URL versionFileUrl = new URL(null, "classpath:" + VERSION_FILE,
					new ClasspathUrlHandler(Thread.currentThread().getContextClassLoader()));

			Properties appProps = new Properties();
			// try-with-resources closes the stream even when load fails partway.
			try (InputStream in = versionFileUrl.openStream()) {
				appProps.load(in);
			}
			version = appProps.getProperty(PROP_VERSION);

			// Properties returns null for a missing key, so the version stays null until this
			// check throws.
			if (version == null) {
				LOG.error("Failed to initialize messaging jms client version", LogVar.with(PROP_VERSION, PROP_VERSION),
						LogVar.with(PROP_VERSION, version));
				throw new IllegalStateException("Failed to initialize messaging jms client " + PROP_VERSION
						+ " from " + VERSION_FILE + ", doesn't exists.");
			}
			LOG.info("Using MaaS " + appProps.getProperty(PROP_ARTIFACTID), LogVar.with(PROP_VERSION, getVersion()));
		} catch (IOException ex) {
			// An IOException from opening or reading the file is wrapped and rethrown, so class
			// loading fails here too.
			LOG.error("Failed to initialize messaging jms client", LogVar.with(PROP_VERSION, VERSION_FILE),
					LogVar.with("exception", ex));
			throw new IllegalStateException("Failed to initialize messaging jms client " + ex.getMessage(), ex);
		}
	}
}
