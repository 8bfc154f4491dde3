package com.miroro.axon.common;

/**
 * Application constants
 */
public interface AppConstants {
	/** name of system property for environment */
	public static final String RUN_ON_ENV = "com.miroro.platform.config.runOnEnv";
	/** name of system property for cloud environment */
	public static final String RUN_ON_CLOUD_ENV = "com.miroro.platform.config.runOnCloudEnv";
	/** name of system property for main datacenter */
	public static final String RUN_ON_DATA_CENTER = "com.miroro.platform.config.runOnDataCenter";
	/** name of system property for current node */
	public static final String RUN_ON_NODE = "com.miroro.platform.config.runOnNode";

	/**
	 * Names of system properties that carry the application name and version, read like the runOn
	 * keys above.
	 */
	public static final String APPLICATION_NAME = "com.miroro.platform.config.appName";
	public static final String APPLICATION_VERSION = "com.miroro.platform.config.appVersion";
}
