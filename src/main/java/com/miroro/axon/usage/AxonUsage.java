/*
 * Turns a usage policy configuration into a usage limit and forwards mark and demark calls to it.
 * When no LIMIT policy is configured, both calls do nothing.
 */
package com.miroro.axon.usage;

import com.miroro.axon.usage.limit.AxonUsageLimit;

import javax.jms.JMSException;

public class AxonUsage {

	private AxonConfigUsagePolicy usagePolicyConfig;
	private AxonUsageLimit usageLimit;

	public AxonUsage() {
		this.init(null);
	}

	public AxonUsage(AxonConfigUsagePolicy usagePolicyConfig) {
		this.init(usagePolicyConfig);
	}

	private void init(AxonConfigUsagePolicy configUsagePolicy) {
		this.usagePolicyConfig = configUsagePolicy;

		if (configUsagePolicy != null && configUsagePolicy.getPolicies() != null) {
			String usagePolicies = configUsagePolicy.getPolicies().trim();
			// For example, " limit , mem " yields LIMIT and MEM. Only LIMIT creates anything.
			String[] usagePolicyNames = usagePolicies.trim().split(",");
			for (String usagePolicyName : usagePolicyNames) {
				// An unknown name makes valueOf throw IllegalArgumentException, which fails the
				// constructor.
				AxonUsagePolicyType usagePolicyType = AxonUsagePolicyType.valueOf(usagePolicyName.trim().toUpperCase());
				switch (usagePolicyType) {
				case LIMIT:
					this.usageLimit = AxonUsageLimit.fromConfig(configUsagePolicy.getConfigUsageLimitPolicy());
					break;
				default:
					break;
				}

			}
		}
	}

	/**
	 * This can throw JMSException when the limit policy refuses the mark.
	 */
	public void mark(AxonUsageType usageUnit) throws JMSException {
		if (usageLimit != null) {
			usageLimit.mark(usageUnit);
		}
	}

	public void demark(AxonUsageType usageUnit) {
		if (usageLimit != null) {
			usageLimit.demark(usageUnit);
		}
	}

	public AxonConfigUsagePolicy getUsagePolicyConfig() {
		return usagePolicyConfig;
	}

	@Override
	public String toString() {
		return "AxonUsage [usagePolicyConfig=" + usagePolicyConfig + "]";
	}
}
