/*
 * Configuration bean pairing a comma-separated list of usage policy names with the settings for
 * the limit policy.
 */
package com.miroro.axon.usage;

import com.miroro.axon.usage.limit.AxonConfigUsageLimitPolicy;

public class AxonConfigUsagePolicy {

	/**
	 * Parsed by AxonUsage into AxonUsagePolicyType names, with case and surrounding spaces
	 * ignored.
	 */
	private String policies;
	private AxonConfigUsageLimitPolicy configUsageLimitPolicy;

	public AxonConfigUsagePolicy() {
	}

	public AxonConfigUsagePolicy(String policies, AxonConfigUsageLimitPolicy configUsageLimitPolicy) {
		super();
		this.policies = policies;
		this.configUsageLimitPolicy = configUsageLimitPolicy;
	}

	public String getPolicies() {
		return policies;
	}

	public void setPolicies(String policies) {
		this.policies = policies;
	}

	public AxonConfigUsageLimitPolicy getConfigUsageLimitPolicy() {
		return configUsageLimitPolicy;
	}

	public void setConfigUsageLimitPolicy(AxonConfigUsageLimitPolicy configUsageLimitPolicy) {
		this.configUsageLimitPolicy = configUsageLimitPolicy;
	}

	@Override
	public String toString() {
		return "AxonConfigUsagePolicy [policies=" + policies + ", configUsageLimitPolicy=" + configUsageLimitPolicy
				+ "]";
	}
}
