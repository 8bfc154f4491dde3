package com.miroro.axon.jms;

import com.miroro.axon.jms.stats.ConnectionFactoryStatistics;
import com.miroro.axon.loadbalancer.AxonLoadBalancerType;
import com.miroro.axon.usage.AxonConfigUsagePolicy;
import com.miroro.axon.usage.AxonUsage;
import com.miroro.axon.utils.AxonVersionUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class holds the configuration for the axon connection factory.
 */
public final class AxonConfiguration {

    
    private AxonUsage usage = new AxonUsage();//creates usage class
    private final AtomicReference<ConnectionFactoryStatistics> connectionFactoryStatistics = new AtomicReference<ConnectionFactoryStatistics>();
    private final AtomicReference<AxonLoadBalancerType> defaultLoadBalancer = new AtomicReference<AxonLoadBalancerType>();

    private final AxonConnectionPolicy connectionPolicy;
    private final List<AxonDataCenter> dataCenters = new CopyOnWriteArrayList<AxonDataCenter>();
    private int statsSampleSize;
    
    public AxonLoadBalancerType getDefaultLoadBalancer() {
		return defaultLoadBalancer.get();
	}
	
	/*
     * Default configuration.
     */
    AxonConfiguration(final AxonConnectionPolicy connectionPolicy, final boolean enableStatistics, final AxonConfigUsagePolicy usagePolicyConfig, 
    		final int aStatsSampleSize) {
        this.connectionPolicy = connectionPolicy;
        // The default balancer always starts out as the policy's balancer type.
        this.defaultLoadBalancer.set(connectionPolicy.getLoadBalancerType());
        this.statsSampleSize = aStatsSampleSize;
        if (enableStatistics) {
            // When statistics are disabled, the reference stays null until
            // getConnectionFactoryStatistics creates one on demand.
            connectionFactoryStatistics.set(new ConnectionFactoryStatistics(statsSampleSize));
        }
        // Replaces the default AxonUsage built at field initialisation.
        this.usage  = new AxonUsage(usagePolicyConfig);
    }
    
    /**
     * Creates a new AxonConfiguration with initial data centers
     *
     * @param dataCenters The data centers to initialize this config with
     */
    public AxonConfiguration(final AxonConnectionPolicy connectionPolicy, final boolean enableStatistics, final List<AxonDataCenter> dataCenters, final AxonConfigUsagePolicy usagePolicyConfig, final int aStatsSampleSize) {
        // The given data centers are copied into this config's own list, so adding to the caller's
        // list later has no effect here.
        this(connectionPolicy, enableStatistics, usagePolicyConfig, aStatsSampleSize);
        //copy the given data centers
        this.dataCenters.addAll(dataCenters);
    }
    
    /**
     * Returns true if statistics are enabled for this configuration false otherwise
     *
     * @return the enableStatistics
     */
    public boolean isStatisticsEnabled() {
        // Calling getConnectionFactoryStatistics once creates the statistics, after which this
        // returns true even if they were disabled at construction.
        return connectionFactoryStatistics.get() != null;
    }
    
    /**
     * @return the default connection policy to use when users don't override any values
     */
    public AxonConnectionPolicy getConnectionPolicy() {
        return connectionPolicy;
    }
    
    /**
     * Returns the connectionFactoryStatistics.
     *
     * @return the connectionFactoryStatistics
     */
    public ConnectionFactoryStatistics getConnectionFactoryStatistics() {
    	// Only the first of two callers at once sets its instance; both then return that one.
    	if (this.connectionFactoryStatistics.get() == null) {
    		this.connectionFactoryStatistics.compareAndSet(null, new ConnectionFactoryStatistics(this.statsSampleSize));
    	}
        return connectionFactoryStatistics.get();
    }
    
    /**
     * Returns the dataCenters currently registered to this configuration
     *
     * @return an UnmodifiableList of dataCenters
     */
    List<AxonDataCenter> getDataCenters() {
        // Read-only view of the live list, so data centers added later show up through it.
        return Collections.unmodifiableList(dataCenters);
    }
    
    /**
     * Adds a data center to this config
     *
     * @param name the name of the dataCenter
     * @return the reference to the new axon data center
     */
    AxonDataCenter addDataCenter(final String name) {
        AxonDataCenter dc = new AxonDataCenter(name);
        dataCenters.add(dc);
        return dc;
    }
    
    /**
     * Determines if there is at least one data center configured
     *
     * @return true if there is at least one data center false otherwise
     */
    public boolean isValid() {
        // A configuration needs at least one data center to count as valid.
        return !dataCenters.isEmpty();
    }
    
    /**
     * Returns the usage.
     *
     * @return the usage
     */
    public AxonUsage getUsage() {
        return usage;
    }
    
    /**
     * Convenience method to return the Axon version.
     *
     * @return The version.
     */
    public String getVersion() {
        return AxonVersionUtil.getVersion();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "AxonConfiguration [usage=" + usage
				+ ", connectionFactoryStatistics=" + connectionFactoryStatistics
				+ ", defaultLoadBalancer=" + defaultLoadBalancer
				+ ", connectionPolicy=" + connectionPolicy
				+ ", dataCenters=" + dataCenters
				+ ", statsSampleSize=" + statsSampleSize + "]";
	}
}
