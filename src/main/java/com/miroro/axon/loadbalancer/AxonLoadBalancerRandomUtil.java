/*
 * Shared SecureRandom source for the random balancer's draws.
 */
package com.miroro.axon.loadbalancer;

import java.security.SecureRandom;

final class AxonLoadBalancerRandomUtil {
	private AxonLoadBalancerRandomUtil() {
	}

	private static final SecureRandom RANDOM_GENERATOR = new SecureRandom();

	public static int generateRandom(int max) {
		// Returns 0 to max-1. nextInt throws IllegalArgumentException when max is not positive,
		// and balance only calls it with a non-empty list.
		return RANDOM_GENERATOR.nextInt(max);
	}
}
