/*
 * Holds one connection policy and one session policy and routes mark and demark calls to them by
 * resource type. fromConfig parses the strategy under the class lock. The JVM strategy returns a
 * single process-wide instance that is built on first use. Any other strategy builds a fresh
 * instance, unless a JVM instance already exists, in which case that instance is returned. Both
 * policies always share the configured policy type, while limits and timeouts differ per resource.
 */
package com.miroro.axon.usage.limit;

import com.miroro.axon.usage.AxonUsageType;
import com.miroro.platform.logmon.Logger;

import javax.jms.JMSException;

import org.apache.commons.lang3.StringUtils;

public class AxonUsageLimit {

	private static final Logger LOG = Logger.Factory.getLogger();

	/**
	 * JVM-wide instance shared by every config that asks for the JVM strategy; fromConfig creates
	 * it under the class lock, so it is created once.
	 */
	private static AxonUsageLimit globalUsageLimit;

	private AxonUsageLimitPolicy connectionLimitPolicy;
	private AxonUsageLimitPolicy sessionLimitPolicy;

	public static synchronized AxonUsageLimit fromConfig(AxonConfigUsageLimitPolicy configUsageLimitPolicy) {
		// A null strategy becomes empty, so a null or unknown strategy makes valueOf throw
		// IllegalArgumentException.
		String strategy = StringUtils.defaultString(configUsageLimitPolicy.getStrategy()).trim();
		AxonUsageLimitStrategy limitStrategy = AxonUsageLimitStrategy.valueOf(strategy.toUpperCase());
		switch (limitStrategy) {
		case JVM:
			// The first JVM config fixes the limits. Later JVM configs receive the same instance,
			// and their own limits are ignored.
			if (globalUsageLimit == null) {
				globalUsageLimit = createInstance(configUsageLimitPolicy);
			}
			return globalUsageLimit;
		default:
			return getDefault(configUsageLimitPolicy);
		}
	}

	private static AxonUsageLimit createInstance(AxonConfigUsageLimitPolicy configUsageLimitPolicy) {
		AxonUsageLimit usageLimit = new AxonUsageLimit();
		// A null type is turned into an empty name, which valueOf rejects with
		// IllegalArgumentException.
		String type = configUsageLimitPolicy.getType() == null ? "" : configUsageLimitPolicy.getType().trim().toUpperCase();
		AxonLimitPolicyType limitPolicyType = AxonLimitPolicyType.valueOf(type);

		usageLimit.connectionLimitPolicy = AxonLimitPolicyFactory.getLimitPolicy(AxonUsageType.JMS_CONNECTION,
				limitPolicyType, configUsageLimitPolicy.getConnections(), configUsageLimitPolicy.getConnectionTimeout());
		usageLimit.sessionLimitPolicy = AxonLimitPolicyFactory.getLimitPolicy(AxonUsageType.JMS_SESSION, limitPolicyType,
				configUsageLimitPolicy.getSessions(), configUsageLimitPolicy.getSessionTimeout());
		return usageLimit;
	}

	private static AxonUsageLimit getDefault(AxonConfigUsageLimitPolicy configUsageLimitPolicy) {
		// Once a JVM-wide limit exists, a per-config limit is never built. The shared one is
		// returned and an error is logged.
		if (globalUsageLimit != null) {
			LOG.error("Limit policy has been set to JVM level, can't reduce to factory level");
			return globalUsageLimit;
		}
		return createInstance(configUsageLimitPolicy);
	}

	/**
	 * Each unit goes only to its own policy. A missing policy makes the call a no-op, and
	 * JMSException from the policy propagates.
	 */
	public void mark(AxonUsageType usageUnit) throws JMSException {
		switch (usageUnit) {
		case JMS_CONNECTION:
			if (connectionLimitPolicy != null) {
				connectionLimitPolicy.mark(usageUnit);
			}
			break;
		case JMS_SESSION:
			if (sessionLimitPolicy != null) {
				sessionLimitPolicy.mark(usageUnit);
			}
			break;
		default:
			break;
		}
	}

	public void demark(AxonUsageType usageUnit) {
		switch (usageUnit) {
		case JMS_CONNECTION:
			if (connectionLimitPolicy != null) {
				connectionLimitPolicy.demark(usageUnit);
			}
			break;
		case JMS_SESSION:
			if (sessionLimitPolicy != null) {
				sessionLimitPolicy.demark(usageUnit);
			}
			break;
		default:
			break;
		}
	}

	public AxonUsageLimitPolicy getConnectionLimitPolicy() {
		return connectionLimitPolicy;
	}

	public AxonUsageLimitPolicy getSessionLimitPolicy() {
		return sessionLimitPolicy;
	}
}
