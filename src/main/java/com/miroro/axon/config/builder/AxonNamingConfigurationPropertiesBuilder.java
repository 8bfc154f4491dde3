package com.miroro.axon.config.builder;

import com.miroro.axon.common.AppConstants;
import com.miroro.axon.config.AxonConfigurationProperties;
import com.miroro.axon.config.AxonNamingConfigurationProperties;
import com.miroro.axon.utils.ClasspathUrlHandler;
import com.miroro.platform.logmon.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Merges naming bootstrap properties from several sources.
 */
public class AxonNamingConfigurationPropertiesBuilder implements AxonNamingConfigurationProperties {
    private static final Logger LOG = Logger.Factory.getLogger();

    /**
     * Creates instance of {@link AxonNamingConfigurationPropertiesBuilder}
     *
     * @return {@link AxonNamingConfigurationPropertiesBuilder}
     */
    public static AxonNamingConfigurationPropertiesBuilder newInstance() {
        return new AxonNamingConfigurationPropertiesBuilder();
    }

    /**
     * check whether resource file configuration specified for naming based lookups or not. 
     *
     * @param props naming environment properties.
     * @return true if a JNDI configuration file is specified
     */
    public static boolean isResourceFileConfiguration(Properties props) {
        // Both of these checks dereference props, so it must not be null.
        return (StringUtils.isNotEmpty(props.getProperty(JNDI_PROPERTIES_CONFIGURATION_FILE)));
    }

    /**
     * check whether cloud configuration specified for naming based lookups or not. 
     *
     * @param props naming environment properties.
     * @return true if both the run-on environment and the application name are specified
     */
    public static boolean isCloudConfiguration(Properties props) {
        // Both the run-on environment and the application name are required. Either one alone
        // returns false.
        return (StringUtils.isNotEmpty( props.getProperty(AppConstants.RUN_ON_ENV)) 
                    && StringUtils.isNotEmpty(props.getProperty(AppConstants.APPLICATION_NAME)));
    }

    /**
     * Builds Axon naming configuration properties to configure Axon naming
     * through configuration
     * 
     *
     * @return properties build for bootstrapping
     */
    public Properties build(Hashtable<?,?> environment) {
        Properties properties = new Properties();
        // Later sources override earlier ones: classpath resource, then system properties, then
        // the caller's environment. A null key or value in environment makes Properties.putAll
        // throw NullPointerException.
        properties.putAll(getResourcesProperties());
        properties.putAll(getSystemProperties());
        properties.putAll(environment);
        // Defaults are applied last, so they fill only keys that no source supplied.
        populateDefaults(properties);
        return properties;
    }

    private void populateDefaults(Properties properties) {
        // getProperty returns null for a non-String value, so a non-String value is replaced by
        // the default.
        if (properties.getProperty(JNDI_PROVIDER_CONFIG_NAME) == null) {
            properties.put(JNDI_PROVIDER_CONFIG_NAME, DEFAULT_JNDI_CONFIG_NAME);
        }
        if (properties.getProperty(JNDI_PROVIDER_CONTEXT_NAME) == null) {
            properties.put(JNDI_PROVIDER_CONTEXT_NAME, JAVA_COMPONENT_CONTEXT_NAME);
        }
    }


    private Properties getSystemProperties() {
        Properties props = new Properties();

        // Only non-empty system properties are copied, so an empty -D value cannot mask a
        // resource-file value.
        String appName = System.getProperty(AppConstants.APPLICATION_NAME);
        if (StringUtils.isNotEmpty(appName)) {
            props.put(AppConstants.APPLICATION_NAME, appName);
        }

        String runOnEnv = System.getProperty(AppConstants.RUN_ON_ENV);
        if (StringUtils.isNotEmpty(runOnEnv)) {
            props.put(AppConstants.RUN_ON_ENV, runOnEnv);
        }

        String cloudName = System.getProperty(AxonConfigurationProperties.SYSTEM_PROPERTY_CLOUD_NAME);
        if (StringUtils.isNotEmpty(cloudName)) {
            props.put(AxonConfigurationProperties.SYSTEM_PROPERTY_CLOUD_NAME, cloudName);
        }

        String namingConfigName = System.getProperty(JNDI_PROVIDER_CONFIG_NAME);
        if (StringUtils.isNotEmpty(namingConfigName)) {
            props.put(JNDI_PROVIDER_CONFIG_NAME, namingConfigName);
        }

        String namingContextName = System.getProperty(JNDI_PROVIDER_CONTEXT_NAME);
        if (StringUtils.isNotEmpty(namingContextName)) {
            props.put(JNDI_PROVIDER_CONTEXT_NAME, namingContextName);
        }

        String icfName = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        if (StringUtils.isNotEmpty(icfName)) {
            props.put(Context.INITIAL_CONTEXT_FACTORY, icfName);
        }

        String configFileName = System.getProperty(JNDI_PROPERTIES_CONFIGURATION_FILE);
        if (StringUtils.isNotEmpty(configFileName)) {
            props.put(JNDI_PROPERTIES_CONFIGURATION_FILE, configFileName);
        }
        return props;
    }

    private Properties getResourcesProperties() {
        Properties props = new Properties();
        try {
            // jndi.properties is read through the classpath handler. A failure to open it is
            // logged at debug level, and an empty Properties object is returned.
            URL jndiResourceUrl = new URL(null, "classpath:" + JNDI_RESOURCE_FILE, new ClasspathUrlHandler(Thread.currentThread().getContextClassLoader()));
            if (jndiResourceUrl != null) {
                try (InputStream in = jndiResourceUrl.openStream()) {
                    props.load(in);
                }
            }
        } catch (IOException e) {
            LOG.debugPrintf("Failed to get resource properties.", e);
        }
        return props;
    }

}
