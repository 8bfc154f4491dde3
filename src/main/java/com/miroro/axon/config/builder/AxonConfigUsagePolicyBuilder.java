/*
 * Collects usage policy names into one comma-separated uppercase string, checking each against
 * AxonUsagePolicyType, and pairs it with a prebuilt limit policy. policies() splits its input and
 * passes each piece to policy(), which appends it, and build() hands both fields over.
 */
package com.miroro.axon.config.builder;

import com.miroro.axon.usage.AxonConfigUsagePolicy;
import com.miroro.axon.usage.AxonUsagePolicyType;
import com.miroro.axon.usage.limit.AxonConfigUsageLimitPolicy;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds AxonUsagePolicy from usage policy configuration.
 * 
 */
final class AxonConfigUsagePolicyBuilder {
  /**
   * Stays null until the first non-blank name is appended, so build() passes null when none was
   * added; names are not deduplicated.
   */
  private String policies;
  private AxonConfigUsageLimitPolicy usageLimitPolicy;

  private AxonConfigUsagePolicyBuilder() {
  }

  public static AxonConfigUsagePolicyBuilder newInstance() {
    return new AxonConfigUsagePolicyBuilder();
  }

  public AxonConfigUsagePolicyBuilder policies(String policies) {
    String policiesName = StringUtils.defaultString(policies).trim().toUpperCase();
    if (!policiesName.isEmpty()) {
      // Pieces are trimmed again in policy(), so "A, B" is stored as "A,B", and empty pieces such
      // as the middle one in "A,,B" are skipped.
      String[] ps = policiesName.split(",");
      for (String policy : ps) {
        policy(policy);
      }
    }
    return this;
  }

  public AxonConfigUsagePolicyBuilder policy(String policy) {
    String policyName = StringUtils.defaultString(policy).trim().toUpperCase();
    if (!policyName.isEmpty()) {
      AxonUsagePolicyType.valueOf(policyName);
      // Calls accumulate: after "A", adding "B" gives "A,B".
      policies = StringUtils.defaultString(policies);
      if (policies.length() > 0) {
        policies = policies + ",";
      }
      policies = policies + policyName;
    }
    return this;
  }

  public AxonConfigUsagePolicyBuilder usageLimitPolicy(AxonConfigUsageLimitPolicy usageLimitPolicy) {
    this.usageLimitPolicy = usageLimitPolicy;
    return this;
  }

  public AxonConfigUsagePolicy build() {
    return new AxonConfigUsagePolicy(policies, usageLimitPolicy);
  }

}
