package com.miroro.axon.config.builder;

import com.miroro.axon.jms.AxonDataCenter;
import com.miroro.platform.logmon.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Package-private builder that holds a single data-center name.
 */
final class AxonDataCenterBuilder {
    private static final Logger LOGGER = Logger.Factory.getLogger();
    
    private String name;

    private AxonDataCenterBuilder(String name) {
        this.name = name;
    }

    /**
     * Creates an instance of {@link AxonDataCenterBuilder}
     *
     * @param name data center name.
     * @return a builder for the trimmed data center name
     */
    public static AxonDataCenterBuilder fromName(String name) {
        // Null and whitespace-only names are rejected. The stored name is trimmed, so " dc1 "
        // becomes "dc1".
        String dcName = StringUtils.defaultString(name).trim();
        if (dcName.isEmpty()) {
            LOGGER.error("Datacenter name is not specified");
            throw new IllegalArgumentException("Datacenter name is not specified");
        }

        return new AxonDataCenterBuilder(dcName);
    }

    /**
     * Builds an instance of {@link AxonDataCenter} with the properties specified
     *
     * @return an instance of {@link AxonDataCenter}
     */
    public AxonDataCenter build() {
        return new AxonDataCenter(name);
    }
}
