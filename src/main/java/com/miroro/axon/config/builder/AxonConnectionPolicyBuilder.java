/*
 * Collects connection, reconnection, topology, load-balancer and correlation-id settings through
 * chained setters and hands them to the AxonConnectionPolicy constructor in build(). Setters for
 * counts, delays and timeouts replace zero with the policy's default constants. The topology and
 * load-balancer setters normalise names to trimmed upper case, reject unknown names through enum
 * valueOf, and fall back to a default for blank input. A setter that is never called leaves its
 * field at the Java default (0, null or false), and build() passes that on unchanged, so defaults
 * apply only when a setter runs.
 */
package com.miroro.axon.config.builder;

import com.miroro.axon.jms.AxonConnectionPolicy;
import com.miroro.axon.loadbalancer.AxonLoadBalancerType;

import org.apache.commons.lang3.StringUtils;

public final class AxonConnectionPolicyBuilder {
    private String clientId;
    private int reconnectAttemptCount;
    private long reconnectAttemptDelay;
    private long primaryDCRecoveryTimeout;

    private int connectionAttemptCount;
    private long connectionAttemptDelay;
    private long connectionResetTimeout;

    private String topologyName;
    private String loadBalancerName;

    private boolean enableCorrelationId;

    /**
     * Instances come only from newInstance(), so each chain starts with every field at its Java
     * default.
     */
    private AxonConnectionPolicyBuilder() {

    }

    public static AxonConnectionPolicyBuilder newInstance() {
        return new AxonConnectionPolicyBuilder();
    }

    public AxonConnectionPolicyBuilder enableCorrelationId(boolean enableCorrelationId) {
        this.enableCorrelationId = enableCorrelationId;
        return this;
    }
    
    public AxonConnectionPolicyBuilder loadBalancer(String loadBalancer) {
        // defaultString turns null into an empty string before trim, so null and blank input both
        // reach the default branch; other input is upper-cased, e.g. " round_robin " becomes
        // "ROUND_ROBIN".
        String loadBalancerName = StringUtils.defaultString(loadBalancer).trim().toUpperCase();
        if (!loadBalancerName.isEmpty()) {
            // The returned constant is discarded and only the string is stored; the call just
            // validates, throwing IllegalArgumentException for a name that is not a load balancer
            // type.
            AxonLoadBalancerType.valueOf(loadBalancerName);
        } else {
            loadBalancerName = AxonLoadBalancerType.ROUND_ROBIN.name();
        }
        this.loadBalancerName = loadBalancerName;

        return this;
    }

    public AxonConnectionPolicyBuilder topology(String topology) {
        String topologyName = StringUtils.defaultString(topology).trim().toUpperCase();
        if (!topologyName.isEmpty()) {
            // Same validation as for the load balancer: an unknown topology name throws
            // IllegalArgumentException before the field is changed.
            AxonConnectionPolicy.Topology.valueOf(topologyName);
        } else {
            topologyName = AxonConnectionPolicy.Topology.SINGLE_DATA_CENTER.name();
        }

        this.topologyName = topologyName;

        return this;
    }

    public AxonConnectionPolicyBuilder clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public AxonConnectionPolicyBuilder reconnectAttemptDelay(long reconnectAttemptDelay) {
        // Only exactly zero selects the default; negative values are stored as given. The same
        // rule applies to every numeric setter below.
        this.reconnectAttemptDelay = reconnectAttemptDelay != 0 ? reconnectAttemptDelay
                : AxonConnectionPolicy.DEFAULT_RECONNECT_ATTEMPT_DELAY;
        return this;
    }

    public AxonConnectionPolicyBuilder reconnectAttemptCount(int reconnectAttemptCount) {
        this.reconnectAttemptCount = reconnectAttemptCount != 0 ? reconnectAttemptCount
                : AxonConnectionPolicy.DEFAULT_RECONNECT_ATTEMPT_COUNT;
        return this;
    }

    public AxonConnectionPolicyBuilder primaryDCRecoveryTimeout(long primaryDCRecoveryTimeout) {
        // Zero maps to the default 300000, which is five minutes if read as milliseconds.
        this.primaryDCRecoveryTimeout = primaryDCRecoveryTimeout != 0 ? primaryDCRecoveryTimeout
                : AxonConnectionPolicy.DEFAULT_PRIMARY_DC_RECOVERY_TIMEOUT;
        return this;
    }
    public AxonConnectionPolicyBuilder connectionAttemptCount(int connectionAttemptCount) {
        this.connectionAttemptCount = connectionAttemptCount != 0 ? connectionAttemptCount
                : AxonConnectionPolicy.DEFAULT_CONNECTION_ATTEMPT_COUNT;
        return this;
    }

    public AxonConnectionPolicyBuilder connectionAttemptDelay(long connectionAttemptDelay) {
        this.connectionAttemptDelay = connectionAttemptDelay != 0 ? connectionAttemptDelay
                : AxonConnectionPolicy.DEFAULT_CONNECTION_ATTEMPT_DELAY;
        return this;
    }

    public AxonConnectionPolicyBuilder connectionResetTimeout(long connectionResetTimeout) {
        // Zero maps to 30000.
        this.connectionResetTimeout = connectionResetTimeout != 0 ? connectionResetTimeout
                : AxonConnectionPolicy.DEFAULT_CONNECTION_RESET_TIMEOUT;
        return this;
    }



    public AxonConnectionPolicy build() {
        // Arguments follow the constructor's parameter order, which differs from the field
        // declaration order, so any reordering here must match that signature.
        return new AxonConnectionPolicy(connectionAttemptCount, connectionAttemptDelay, connectionResetTimeout,
                primaryDCRecoveryTimeout, reconnectAttemptCount, reconnectAttemptDelay, clientId, topologyName,
                loadBalancerName, enableCorrelationId);
    }
}
