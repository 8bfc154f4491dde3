/*
 * Names the four balancing strategies the factory can build.
 */
package com.miroro.axon.loadbalancer;

public enum AxonLoadBalancerType {
	ROUND_ROBIN, RANDOM, STICKY, TOPIC;
	
	public static boolean isSticky(AxonLoadBalancerType type) {
		return STICKY == type;
	}
	
}
