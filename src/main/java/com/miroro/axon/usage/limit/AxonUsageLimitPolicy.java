package com.miroro.axon.usage.limit;

import com.miroro.axon.usage.AxonUsagePolicy;

/**
 * Marker type grouping usage policies that enforce a count limit.
 */
public interface AxonUsageLimitPolicy extends AxonUsagePolicy {

}
