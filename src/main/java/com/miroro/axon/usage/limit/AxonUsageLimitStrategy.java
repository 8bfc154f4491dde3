package com.miroro.axon.usage.limit;

/**
 * To specify what kind of strategy should be used for limiting Axon Objects.
 *
 */
public enum AxonUsageLimitStrategy {
	/** Use AxonConnectionFactory limit. */
	FACTORY,
	/** Use JVM limit. */
	JVM
}
