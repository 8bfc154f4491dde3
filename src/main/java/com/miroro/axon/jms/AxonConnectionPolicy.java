package com.miroro.axon.jms;

import com.miroro.axon.loadbalancer.AxonLoadBalancerType;

/**
 * Connection Policy.
 *
 */
public final class AxonConnectionPolicy {
    /**
     * Defaults: 1000 connect attempts 1000 ms apart, so about 1000 s at most before giving up on
     * first connect.
     */
    public static final int DEFAULT_CONNECTION_ATTEMPT_COUNT = 1000;

    public static final long DEFAULT_CONNECTION_ATTEMPT_DELAY = 1000;

    /**
     * The reset timeout is 30 s; AxonConnectionMonitor also uses it as the sleep between recovery
     * passes.
     */
    public static final long DEFAULT_CONNECTION_RESET_TIMEOUT = 30000;

    /**
     * 300000 ms, which is 5 minutes.
     */
    public static final long DEFAULT_PRIMARY_DC_RECOVERY_TIMEOUT = 300000;

    //1 min
    public static final long MAX_CONNECTION_ATTEMPT_DELAY = 60000;

    public static final int DEFAULT_RECONNECT_ATTEMPT_COUNT = 1000;

    public static final long DEFAULT_RECONNECT_ATTEMPT_DELAY = 1000;

    public static final boolean SET_CORRELATION_ID = false;

    /**
     * Topology.
     *
     */
    public enum Topology {
        SINGLE_DATA_CENTER,
        MULTI_DATA_CENTER
    }

    private final int connectionAttemptCount;
    private final long connectionAttemptDelay;
    private final long connectionResetTimeout;
    private final long primaryDCRecoveryTimeout;
    private final int reconnectAttemptCount;
    private final long reconnectAttemptDelay;
    private final String clientId;
    private final Topology topology;
    private final AxonLoadBalancerType loadBalancerType;
    private final boolean setCorrelationID;


    /**
     * Constructor.
     *
     * @param connectionAttemptCount No. of connection attempts
     * @param connectionAttemptDelay Delay between connect attempts
     * @param connectionResetTimeout Connection timeout period
     * @param primaryDCRecoveryTimeout DC recovery timeout
     * @param reconnectAttemptCount Number of reconnect attempts
     * @param reconnectAttemptDelay Delay between reconnect attempts
     * @param clientId Client ID
     * @param topologyName Topology name
     * @param loadBalancerName Load Balancer name
     * @param setCorrelationID SetCorrelationID
     */
    public AxonConnectionPolicy(int connectionAttemptCount, long connectionAttemptDelay, long connectionResetTimeout, long primaryDCRecoveryTimeout, int reconnectAttemptCount, long reconnectAttemptDelay, String clientId, String topologyName, String loadBalancerName, boolean setCorrelationID) {
        this.connectionAttemptCount = connectionAttemptCount;
        this.connectionAttemptDelay = connectionAttemptDelay;
        this.connectionResetTimeout = connectionResetTimeout;
        this.primaryDCRecoveryTimeout = primaryDCRecoveryTimeout;
        this.reconnectAttemptCount = reconnectAttemptCount;
        this.reconnectAttemptDelay = reconnectAttemptDelay;
        this.clientId = clientId;
        // valueOf needs the exact enum constant name, such as "MULTI_DATA_CENTER"; a null name
        // throws NullPointerException and an unknown one IllegalArgumentException.
        this.topology = Topology.valueOf(topologyName);
        // The load balancer name follows the same exact-name rule and throws the same way on null
        // or unknown values.
        this.loadBalancerType = AxonLoadBalancerType.valueOf(loadBalancerName);
        this.setCorrelationID = setCorrelationID;
    }

    /**
     * Getter for connection attempt count.
     *
     * @return no. of connection attempts
     */
    public int getConnectionAttemptCount() {
        return this.connectionAttemptCount;
    }

    /**
     * Getter for connection attempt delay.
     *
     * @return delay between connect attempts
     */

    public long getConnectionAttemptDelay() {
        return this.connectionAttemptDelay;
    }

    /**
     * Getter for connection timeout.
     *
     * @return connection timeout period
     */
    public long getConnectionResetTimeout() {
        return this.connectionResetTimeout;
    }

    /**
     * Getter for DC recovery timeout.
     *
     * @return DC recovery timeout
     */
    public long getPrimaryDCRecoveryTimeout() {
        return this.primaryDCRecoveryTimeout;
    }

    /**
     * Getter for reconnect attempt count.
     *
     * @return no. of reconnect attempts
     */
    public int getReconnectAttemptCount() {
        return this.reconnectAttemptCount;
    }

    /**
     * Getter for reconnect attempt delay.
     *
     * @return delay between reconnect attempts
     */
    public long getReconnectAttemptDelay() {
        return this.reconnectAttemptDelay;
    }

    /**
     * Getter for client Id.
     *
     * @return client Id
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * Getter for correlationID flag.
     *
     * @return correlationID flag
     */
    public boolean getSetCorrelationID() {
        return this.setCorrelationID;
    }

    /**
     * Getter for Topology.
     *
     * @return Topology
     */
    public Topology getTopology() {
        return this.topology;
    }

    /**
     * Getter for Load balancer type.
     *
     * @return Load Balancer type
     */
    public AxonLoadBalancerType getLoadBalancerType() {
        return this.loadBalancerType;
    }

	@Override
	public String toString() {
		// The client id is printed as is; AxonConnectionFactory logs the whole configuration.
		return "AxonConnectionPolicy [connectionAttemptCount=" + connectionAttemptCount + ", connectionAttemptDelay="
				+ connectionAttemptDelay + ", connectionResetTimeout=" + connectionResetTimeout
				+ ", primaryDCRecoveryTimeout=" + primaryDCRecoveryTimeout + ", reconnectAttemptCount="
				+ reconnectAttemptCount + ", reconnectAttemptDelay=" + reconnectAttemptDelay + ", clientId=" + clientId
				+ ", topology=" + topology + ", loadBalancerType=" + loadBalancerType + ", setCorrelationID="
				+ setCorrelationID + "]";
	}

}
