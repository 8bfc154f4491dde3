package com.miroro.axon.usage;

/**
 * Usage policy names accepted in the comma-separated policies setting.
 */
public enum AxonUsagePolicyType {
	LIMIT, MEM;
}
