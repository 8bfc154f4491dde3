/*
 * Turns raw configuration strings and numbers for a usage limit into an AxonConfigUsageLimitPolicy
 * through one setter per setting, then build(). Each text setter trims and uppercases its input,
 * checks it against its enum, and falls back to a default when it is blank; each numeric setter
 * swaps zero for the policy's default constant.
 */
package com.miroro.axon.config.builder;

import com.miroro.axon.usage.limit.AxonConfigUsageLimitPolicy;
import com.miroro.axon.usage.limit.AxonLimitPolicyType;
import com.miroro.axon.usage.limit.AxonUsageLimitStrategy;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds usage limit policy from usage policy limit configuration.
 *
 */
final class AxonConfigUsageLimitPolicyBuilder {

  /**
   * Strategy and type hold enum constant names, not enum values; a setter that is never called
   * leaves its field null or zero, and build() passes that on unchanged.
   */
  private String strategy;
  private String type;
  private int connections;
  private int sessions;
  private long connectionTimeout;
  private long sessionTimeout;

  private AxonConfigUsageLimitPolicyBuilder() {
  }

  public static AxonConfigUsageLimitPolicyBuilder newInstance() {
    return new AxonConfigUsageLimitPolicyBuilder();
  }

  public AxonConfigUsageLimitPolicyBuilder strategy(String strategy) {
    // Null becomes "" before the trim, so " factory " reaches the check as "FACTORY" and null
    // reaches it as "".
    String strategyName = StringUtils.defaultString(strategy).trim().toUpperCase();
    if (!strategyName.isEmpty()) {
      // The result is discarded; the call only makes an unknown name fail with
      // IllegalArgumentException before the field is set.
      AxonUsageLimitStrategy.valueOf(strategyName);
    } else {
      strategyName = AxonUsageLimitStrategy.FACTORY.name();
    }
    this.strategy = strategyName;
    return this;
  }

  public AxonConfigUsageLimitPolicyBuilder type(String type) {
    String typeName = StringUtils.defaultString(type).trim().toUpperCase();
    if (!typeName.isEmpty()) {
      AxonLimitPolicyType.valueOf(typeName);
    } else {
      typeName = AxonLimitPolicyType.NO_WAIT.name();
    }
    this.type = typeName;
    return this;
  }

  public AxonConfigUsageLimitPolicyBuilder connections(int connections) {
    // Only exactly zero means unset, which is what NumberUtils.toInt gives for a missing key;
    // negative values are kept as given.
    this.connections = connections == 0 ? AxonConfigUsageLimitPolicy.DEFAULT_CONNECTIONS_LIMIT : connections;
    return this;
  }

  public AxonConfigUsageLimitPolicyBuilder sessions(int sessions) {
    this.sessions = sessions == 0 ? AxonConfigUsageLimitPolicy.DEFAULT_SESSIONS_LIMIT : sessions;
    return this;
  }

  public AxonConfigUsageLimitPolicyBuilder connectionTimeout(long connectionTimeout) {
    this.connectionTimeout = connectionTimeout == 0 ? AxonConfigUsageLimitPolicy.DEFAULT_CONNECTION_TIMEOUT
        : connectionTimeout;
    return this;
  }

  public AxonConfigUsageLimitPolicyBuilder sessionTimeout(long sessionTimeout) {
    this.sessionTimeout = sessionTimeout == 0 ? AxonConfigUsageLimitPolicy.DEFAULT_SESSION_TIMEOUT : sessionTimeout;
    return this;
  }

  public AxonConfigUsageLimitPolicy build() {
    return new AxonConfigUsageLimitPolicy(strategy, type, connections, sessions, connectionTimeout,
        sessionTimeout);
  }

}
