/*
 * Builds an AxonInitialContext from a properties file named in the naming properties. build()
 * loads that file from the classpath or from a URL. When the file lists provider URLs,
 * bindConnectionFactories creates a connection factory for each provider and factory kind found in
 * the file, each given only the configuration location stated there, while bindDestinations adds
 * the queues and topics listed for that provider. All bindings share one map keyed by provider URL
 * or destination name, and that map is passed to the context with the file's properties and the
 * caller's environment.
 */
package com.miroro.axon.config.builder;

import com.miroro.axon.config.AxonNamingConfigurationProperties;
import com.miroro.axon.jms.AxonConnectionFactory;
import com.miroro.axon.jms.AxonQueue;
import com.miroro.axon.jms.AxonQueueConnectionFactory;
import com.miroro.axon.jms.AxonTopic;
import com.miroro.axon.jms.AxonTopicConnectionFactory;
import com.miroro.axon.jms.jndi.AxonInitialContext;
import com.miroro.axon.jms.jndi.AxonNoInitialContextException;
import com.miroro.axon.utils.ClasspathUrlHandler;
import com.miroro.platform.logmon.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.apache.commons.lang3.StringUtils;

public final class AxonNamingResourceFilePropertiesInitialContextBuilder implements AxonNamingConfigurationProperties {
    private static final Logger LOGGER = Logger.Factory.getLogger();
    private Properties        properties;
    private Hashtable<?, ?>   environment;

    private AxonNamingResourceFilePropertiesInitialContextBuilder(Hashtable<?, ?> environment, Properties properties) {
        this.environment = environment;
        this.properties = properties;
    }

    public static AxonNamingResourceFilePropertiesInitialContextBuilder fromProperties(Hashtable<?, ?> environment, Properties properties) {
        return new AxonNamingResourceFilePropertiesInitialContextBuilder(environment, properties);
    }

    public Context build() throws NamingException {
        Context namingContext = null;
        Properties namingConfigProperties = new Properties();


        // The file name is not checked here; a missing property makes contains throw
        // NullPointerException, which the catch below turns into AxonNoInitialContextException.
        String namingConfigFileName = properties.getProperty(JNDI_PROPERTIES_CONFIGURATION_FILE);
        try {

            URL namingConfigFileNameUrl = null;
            // A name without a colon is taken as a classpath resource looked up through the
            // thread's context class loader; anything else, such as file:/opt/app/jndi.properties,
            // is parsed as a URL.
            if (!namingConfigFileName.contains(":")) {
                namingConfigFileNameUrl = new URL(null, "classpath:" + namingConfigFileName,
                                                  new ClasspathUrlHandler(Thread.currentThread().getContextClassLoader()));
            } else {
                namingConfigFileNameUrl = new URL(null, namingConfigFileName);
            }
            try (InputStream in = namingConfigFileNameUrl.openStream()) {
                namingConfigProperties.load(in);
            }
        } catch (Exception ioe) {
            throw new AxonNoInitialContextException("Axon JNDI configuration file is not loaded properly.", ioe);
        }

        String providerUrl = namingConfigProperties.getProperty(PROPS_PROVIDER_URL);
        // With no provider URL in the file, no bindings are made and build() returns null rather
        // than a context.
        if (StringUtils.isNotEmpty(providerUrl)) {
            namingContext = new AxonInitialContext(JAVA_COMPONENT_CONTEXT_NAME,
                                                  bindConnectionFactories(namingConfigProperties),
                                                  namingConfigProperties,
                                                  environment);
        }

        return namingContext;
    }

    private Map<String, Object> bindConnectionFactories(Properties namingConfigProperties)
            throws NamingException {
        String providerUrl = namingConfigProperties.getProperty(PROPS_PROVIDER_URL);
        Map<String, Object> bindingObjects = new ConcurrentHashMap<>();
        // Each provider is trimmed, so a list written as "jms://a, jms://b" names "b".
        String[] providers = StringUtils.stripAll(StringUtils.split(providerUrl, PROPS_SEPARATOR));
        for (String provider : providers) {
            // A provider lacking the JMS prefix anywhere fails the whole build; the name is then
            // everything after the first PROPS_PROVIDER_JMS_PREFIX.length() characters, which is
            // the part after the prefix only when the provider starts with it.
            if (!provider.contains(PROPS_PROVIDER_JMS_PREFIX)) {
                throw new NoInitialContextException("Wrong provider url is passed");
            }
            String providerName = provider.substring(PROPS_PROVIDER_JMS_PREFIX.length());
            // A provider may have queue, plain and topic factory entries; each one found is bound
            // under the same provider key, so the last found, in queue, plain, topic order, is the
            // one kept.
            String configurationLocation = namingConfigProperties.getProperty(PROPS_QUEUE_CONNECTION_FACTORY_PREFIX + providerName);
            if (configurationLocation != null) {
                AxonQueueConnectionFactory queueConnectionFactory = new AxonQueueConnectionFactory();
                queueConnectionFactory.setConfigurationLocation(configurationLocation);
                bindingObjects.put(provider, queueConnectionFactory);
                // Destinations are bound once for each factory kind found, re-putting the same
                // names; a provider with no factory entry gets no destinations and raises no
                // error.
                bindDestinations(providerName, bindingObjects, namingConfigProperties);
            }
            configurationLocation = namingConfigProperties.getProperty(PROPS_CONNECTION_FACTORY_PREFIX + providerName);
            if (configurationLocation != null) {
                AxonConnectionFactory connectionFactory = new AxonConnectionFactory();
                connectionFactory.setConfigurationLocation(configurationLocation);
                bindingObjects.put(provider, connectionFactory);
                bindDestinations(providerName, bindingObjects, namingConfigProperties);
            }
            configurationLocation = namingConfigProperties.getProperty(PROPS_TOPIC_CONNECTION_FACTORY_PREFIX + providerName);
            if (configurationLocation != null) {
                AxonTopicConnectionFactory topicConnectionFactory = new AxonTopicConnectionFactory();
                topicConnectionFactory.setConfigurationLocation(configurationLocation);
                bindingObjects.put(provider, topicConnectionFactory);
                bindDestinations(providerName, bindingObjects, namingConfigProperties);
            }
        }

        return bindingObjects;
    }

    private void bindDestinations(String providerName, Map<String, Object> bindingObjects,
                                  Properties namingConfigProperties)
            throws NamingException {
        try {
            String queueStr = namingConfigProperties.getProperty(PROPS_QUEUE_PREFIX + providerName);
            if (queueStr != null && queueStr.trim().length() != 0) {
                // Names are neither trimmed nor filtered, and each destination is bound under its
                // own name, so two separator matches in a row yield an AxonQueue with an empty
                // name bound under the empty key.
                String[] queues = queueStr.split(PROPS_SEPARATOR);
                for (String queueName : queues) {
                    Queue queue = new AxonQueue(queueName);
                    bindingObjects.put(queueName, queue);
                }
            }

            String topicStr = namingConfigProperties.getProperty(PROPS_TOPIC_PREFIX + providerName);
            if (topicStr != null && topicStr.trim().length() != 0) {
                String[] topics = topicStr.split(PROPS_SEPARATOR);
                for (String topicName : topics) {
                    Topic topic = new AxonTopic(topicName);
                    // A topic sharing a queue's name replaces the queue, since both use the
                    // destination name as the key.
                    bindingObjects.put(topicName, topic);
                }
            }
        } catch (JMSException jmse) {
            // A JMSException from a destination constructor stops binding, and the map built so
            // far is dropped as the exception passes out of build().
            LOGGER.error("Failed to create binding for destination:", jmse);
            throw new AxonNoInitialContextException("Failed to create binding for destination", jmse);
        }
    }

}
