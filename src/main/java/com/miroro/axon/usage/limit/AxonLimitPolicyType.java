package com.miroro.axon.usage.limit;

/**
 * How a mark behaves at the limit: block, block with a timeout, or fail at once.
 */
public enum AxonLimitPolicyType {
	WAIT, WAIT_TIMEOUT, NO_WAIT;
}
