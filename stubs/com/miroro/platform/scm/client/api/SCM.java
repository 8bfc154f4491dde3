package com.miroro.platform.scm.client.api;

import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the configuration-service client (no registry serves it). It serves each
 * configuration from a properties file named after it, CONFIG_NAME.properties, read from the
 * folder that the system property {@value #CONFIG_DIR_PROPERTY} names, or else from the classpath.
 * The service answers per context: each configuration is read once for each cloud and environment
 * that asks for it, in that asker's context, and then kept, so that a change set on it reaches its
 * listeners.
 */
public final class SCM {

	public static final String CONFIG_DIR_PROPERTY = "com.miroro.platform.scm.client.configDir";

	private static final String RUN_ON_ENV = "com.miroro.platform.config.runOnEnv";

	private static final String CLOUD_NAME = "com.miroro.platform.config.cloudName";

	private final Map<String, Configuration> configurations = new ConcurrentHashMap<String, Configuration>();

	/**
	 * A context for this application: its environment and cloud come from the system properties.
	 */
	public Context getNewContext() {
		Context context = new Context();
		context.setEnvironment(System.getProperty(RUN_ON_ENV));
		context.setCloud(System.getProperty(CLOUD_NAME));
		return context;
	}

	public Context getNewContext(Context context) {
		return new Context(context);
	}

	/**
	 * The configuration of that name, or null where the service has none.
	 */
	public synchronized Configuration getConfiguration(Context context, String configName, LookupOrder order) {
		String key = configName + "|" + context.getCloud() + "|" + context.getEnvironment();
		Configuration configuration = configurations.get(key);
		if (configuration == null) {
			Properties values = read(configName + ".properties");
			if (values == null) {
				return null;
			}
			configuration = new Configuration(configName, new Context(context), values);
			configurations.put(key, configuration);
		}
		return configuration;
	}

	private static Properties read(String fileName) {
		String folder = System.getProperty(CONFIG_DIR_PROPERTY);
		try (InputStream in = folder != null
				? (new File(folder, fileName).isFile() ? new FileInputStream(new File(folder, fileName)) : null)
				: Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)) {
			if (in == null) {
				return null;
			}
			Properties values = new Properties();
			values.load(in);
			return values;
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read configuration " + fileName, ex);
		}
	}
}
