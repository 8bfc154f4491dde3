/*
 * Limit policy settings: the strategy, the policy type, and per-resource limits and timeouts,
 * which AxonUsageLimit reads when building its policies.
 */
package com.miroro.axon.usage.limit;

public class AxonConfigUsageLimitPolicy {

	public static final int DEFAULT_CONNECTIONS_LIMIT = 20;
	public static final int DEFAULT_SESSIONS_LIMIT = 90;

	public static final long DEFAULT_CONNECTION_TIMEOUT = 3000L;
	public static final long DEFAULT_SESSION_TIMEOUT = 1000L;

	/**
	 * Upper-cased into AxonUsageLimitStrategy. JVM selects one instance shared across the process.
	 */
	private String strategy;
	/**
	 * Upper-cased into AxonLimitPolicyType (WAIT, WAIT_TIMEOUT or NO_WAIT). A null value makes
	 * valueOf throw.
	 */
	private String type;
	/**
	 * Becomes the permit count of the connection policy. Zero is rejected by the policy
	 * constructor.
	 */
	private int connections;
	/**
	 * Becomes the permit count of the session policy. Zero is likewise rejected.
	 */
	private int sessions;
	/**
	 * Passed to the factory, which hands it on only to WAIT_TIMEOUT policies.
	 */
	private long connectionTimeout;
	private long sessionTimeout;

	public AxonConfigUsageLimitPolicy() {
	}

	public AxonConfigUsageLimitPolicy(String strategy, String type, int connections, int sessions,
			long connectionTimeout, long sessionTimeout) {
		super();
		this.strategy = strategy;
		this.type = type;
		this.connections = connections;
		this.sessions = sessions;
		this.connectionTimeout = connectionTimeout;
		this.sessionTimeout = sessionTimeout;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getConnections() {
		return connections;
	}

	public void setConnections(int connections) {
		this.connections = connections;
	}

	public int getSessions() {
		return sessions;
	}

	public void setSessions(int sessions) {
		this.sessions = sessions;
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(long connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public long getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	@Override
	public String toString() {
		return "AxonConfigUsageLimitPolicy [strategy=" + strategy + ", type=" + type + ", connections=" + connections
				+ ", sessions=" + sessions + ", connectionTimeout=" + connectionTimeout + ", sessionTimeout="
				+ sessionTimeout + "]";
	}
}
