package com.miroro.axon.usage.limit;

import com.miroro.axon.usage.AxonUsageType;

/**
 * Maps a limit policy type to the concrete policy for one resource type.
 */
public final class AxonLimitPolicyFactory {

	private AxonLimitPolicyFactory() {
	}

	public static AxonUsageLimitPolicy getLimitPolicy(AxonUsageType usageType, AxonLimitPolicyType limitPolicyType,
			long limit, long timeout) {
		AxonUsageLimitPolicy limitPolicy = null;
		// A null type makes this enum switch throw NullPointerException. Any unmatched constant
		// falls back to no-wait.
		switch (limitPolicyType) {
		case WAIT:
			limitPolicy = new AxonWaitLimitPolicy(usageType, limit);
			break;
		case WAIT_TIMEOUT:
			limitPolicy = new AxonWaitTimeoutLimitPolicy(usageType, limit, timeout);
			break;
		case NO_WAIT:
			limitPolicy = new AxonNoWaitLimitPolicy(usageType, limit);
			break;
		default:
			limitPolicy = new AxonNoWaitLimitPolicy(usageType, limit);
			break;
		}
		return limitPolicy;
	}
}
