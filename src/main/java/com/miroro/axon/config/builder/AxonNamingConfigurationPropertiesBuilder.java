package com.miroro.axon.config.builder;

import com.miroro.axon.config.AxonNamingConfigurationProperties;
import com.miroro.axon.utils.ClasspathUrlHandler;
import com.miroro.platform.logmon.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Merges naming bootstrap properties from several sources.
 */
public class AxonNamingConfigurationPropertiesBuilder {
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
        return (StringUtils.isNotEmpty(props.getProperty("axon.jndi.configuration.file")));
    }

    /**
     * check whether cloud configuration specified for naming based lookups or not. 
     *
     * @param props naming environment properties.
     * @return true if both the run-on environment and the application name are specified
     */
    public static boolean isCouldConfiguration(Properties props) {
        // Both the run-on environment and the application name are required. Either one alone
        // returns false.
        return (StringUtils.isNotEmpty( props.getProperty("com.miroro.platform.config.runOnEnv")) 
                    && StringUtils.isNotEmpty(props.getProperty("com.miroro.platform.config.appName")));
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
        if (properties.getProperty("com.miroro.platform.config.jndi.configName") == null) {
            properties.put("com.miroro.platform.config.jndi.configName", "jndi-context");
        }
        if (properties.getProperty("com.miroro.platform.config.jndi.contextName") == null) {
            properties.put("com.miroro.platform.config.jndi.contextName", "java:comp/env/");
        }
    }


    private Properties getSystemProperties() {
        Properties props = new Properties();

        // Only non-empty system properties are copied, so an empty -D value cannot mask a
        // resource-file value.
        String appName = System.getProperty("com.miroro.platform.config.appName");
        if (StringUtils.isNotEmpty(appName)) {
            props.put("com.miroro.platform.config.appName", appName);
        }

        String runOnEnv = System.getProperty("com.miroro.platform.config.runOnEnv");
        if (StringUtils.isNotEmpty(runOnEnv)) {
            props.put("com.miroro.platform.config.runOnEnv", runOnEnv);
        }

        String cloudName = System.getProperty("com.miroro.platform.config.cloudName");
        if (StringUtils.isNotEmpty(cloudName)) {
            props.put("com.miroro.platform.config.cloudName", cloudName);
        }

        String namingConfigName = System.getProperty("com.miroro.platform.config.jndi.configName");
        if (StringUtils.isNotEmpty(namingConfigName)) {
            props.put("com.miroro.platform.config.jndi.configName", namingConfigName);
        }

        String namingContextName = System.getProperty("com.miroro.platform.config.jndi.contextName");
        if (StringUtils.isNotEmpty(namingContextName)) {
            props.put("com.miroro.platform.config.jndi.contextName", namingContextName);
        }

        String icfName = System.getProperty("java.naming.factory.initial");
        if (StringUtils.isNotEmpty(icfName)) {
            props.put("java.naming.factory.initial", icfName);
        }

        String configFileName = System.getProperty("axon.jndi.configuration.file");
        if (StringUtils.isNotEmpty(configFileName)) {
            props.put("axon.jndi.configuration.file", configFileName);
        }
        return props;
    }

    private Properties getResourcesProperties() {
        Properties props = new Properties();
        try {
            // jndi.properties is read through the classpath handler. A failure to open it is
            // logged at debug level, and an empty Properties object is returned.
            URL jndiResourceUrl = new URL(null, "classpath:" + AxonNamingConfigurationProperties.JNDI_RESOURCE_FILE, new ClasspathUrlHandler(Thread.currentThread().getContextClassLoader()));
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
