/*
 * Builds the load balancer for a given type. Round robin is used for ROUND_ROBIN and for any type
 * with no case of its own.
 */
package com.miroro.axon.loadbalancer;

public final class AxonLoadBalancerFactory {
	private AxonLoadBalancerFactory() {
	}
	public static AxonLoadBalancer getLoadBalancer(AxonLoadBalancerType type, Object ... params) {
		switch (type) {
		case RANDOM:
			return new AxonLoadBalancerRandom();
		case STICKY:
			return getStickyLoadBalancer(params);
		case TOPIC:
			return new AxonLoadBalancerTopic();
		case ROUND_ROBIN:
		default:
			return new AxonLoadBalancerRoundRobin();
		}
	}
	
	private static AxonLoadBalancerSticky getStickyLoadBalancer(Object... params){
		AxonLoadBalancerSticky lb = new AxonLoadBalancerSticky();
		// The first extra parameter sets global stickiness only when it is a Boolean. With no
		// parameter, or one of another type, the sticky balancer keeps its own default.
		if (params != null && params.length > 0 && params[0] instanceof Boolean) {
			lb.setGlobalSticky((Boolean) params[0]);
		}
		return lb;
	}
}
