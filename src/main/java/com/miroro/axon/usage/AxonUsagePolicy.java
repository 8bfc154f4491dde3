package com.miroro.axon.usage;

import javax.jms.JMSException;

/**
 * Reserve and release one unit of a tracked resource type.
 */
public interface AxonUsagePolicy {
	void mark(AxonUsageType usageUnit) throws JMSException;

	void demark(AxonUsageType usageUnit);
}
