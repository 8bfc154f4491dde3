package com.miroro.axon.usage;

/**
 * Resource kinds whose usage is counted against limits.
 */
public enum AxonUsageType {
	JMS_CONNECTION, JMS_SESSION;
}
