/*
 * Turns platform configuration into JNDI bindings and an AxonInitialContext for cloud-based
 * naming. The static build(Configuration) walks a separator-delimited list of connection factory
 * scopes and loads each scope as its own Configuration. It turns each one into an Axon connection
 * factory keyed by its JNDI name, then adds queue and topic destinations keyed by their JNDI
 * names, all into one map. The instance side only wraps the given environment and properties into
 * an AxonInitialContext named by the context-name property.
 */
package com.miroro.axon.config.builder;

import com.miroro.axon.config.AxonNamingConfigurationProperties;
import com.miroro.axon.jms.AxonConfiguration;
import com.miroro.axon.jms.AxonConfigurationUtil;
import com.miroro.axon.jms.AxonConnectionFactory;
import com.miroro.axon.jms.AxonJMSException;
import com.miroro.axon.jms.AxonQueue;
import com.miroro.axon.jms.AxonQueueConnectionFactory;
import com.miroro.axon.jms.AxonTopic;
import com.miroro.axon.jms.AxonTopicConnectionFactory;
import com.miroro.axon.jms.jndi.AxonConnectionFactoryType;
import com.miroro.axon.jms.jndi.AxonInitialContext;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.scm.client.Configuration;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

public final class AxonNamingCloudConfigurationInitialContextBuilder implements AxonNamingConfigurationProperties {
    private static final Logger LOGGER = Logger.Factory.getLogger();
    private Properties properties;
    private Hashtable<?,?> environment;
    private static final String MESSAGING_JNDI_CF_CLOUD = "jms-jndi/{0}";

    private AxonNamingCloudConfigurationInitialContextBuilder(Hashtable<?,?> environment, Properties properties) {
        this.properties = properties;
        this.environment = environment;
    }

    public static AxonNamingCloudConfigurationInitialContextBuilder fromProperties(Hashtable<?,?> environment, Properties properties) {
        return new AxonNamingCloudConfigurationInitialContextBuilder(environment, properties);
    }

    public Context build() throws NamingException {
        // The context name falls back to the component context name when the property is missing
        // or an empty string; a non-String value there fails the cast.
        String contextName = StringUtils.defaultIfEmpty((String) properties.get(JNDI_PROVIDER_CONTEXT_NAME),
                JAVA_COMPONENT_CONTEXT_NAME);
        return new AxonInitialContext(contextName, properties, environment);
    }

    /***
     * Builds the binding objects required for intialContextFactory to create a binding in the AxonInitialContext.
     * It reads the messaging JNDI configuration and creates the binding.
     * <p>
     * Format of the configuration is as follows.
     * <pre>
     * # provide the scopeNames to load the connection factory configurations comma separated 
     * connection.factories.scopeName=scopeName1,scopeName2
     *
     * # each scope is loaded as its own configuration containing
     * connection.factory.type=QueueConnectionFactory
     * connection.factory.jndiName=connectionfactories/MULTI_DC_NON_ORDERED_QcF
     *
     * # provide the destination names to load comma separated
     * destination.queues=q1,q2,q3
     *
     * destination.queues.q1.name=q1
     * destination.queues.q1.jndiName=c/q1
     *
     * # provide the topic destination names to load comma separated
     * destination.topics=t1,t2,t3
     *
     * destination.topics.t1.name=t1
     * destination.topics.t1.jndiName=c/t1
     * </pre>
     *
     * @param configuration the messaging JNDI configuration
     * @return configuration on jndi name and values for connection factory and destination.
     * @throws ConfigurationException if the configuration is missing or incomplete
     */

    public static Map<String, Object> build(Configuration configuration) throws ConfigurationException, JMSException {
        if(configuration == null){
            LOGGER.error("Invalid Configuration to build the MessagingJNDIConfiguration");
            throw new ConfigurationException("Invalid Configuration to build the MessagingJNDIConfiguration");
        }
        // Factories go in before destinations, so a destination whose JNDI name equals a factory's
        // replaces that factory. ConcurrentHashMap accepts no null keys or values.
        Map<String, Object> bindingObjects = new ConcurrentHashMap<>();
        bindConnectionFactories(configuration, bindingObjects);
        bindDestinations(configuration, bindingObjects);
        return bindingObjects;
    }

    private static void bindConnectionFactories(Configuration configuration, Map<String, Object> bindingObjects) throws ConfigurationException, JMSException {
        // StringUtils.split treats each character of PROPS_SEPARATOR as a separator and drops
        // empty tokens, and an empty string gives an empty array, so an unset property binds no
        // factories.
        String cfScopes = StringUtils.defaultString( configuration.getString(CONNECTION_FACTORIES_SCOPE) ).trim();
        String[] cfScopeNames = StringUtils.split(cfScopes, PROPS_SEPARATOR);

        for (String cfScope :  cfScopeNames) {
            if(!StringUtils.isEmpty(cfScope)) {
                // Each scope name is loaded as a separate configuration holding that factory's
                // type, JNDI name and Axon settings; any exception from the load or the binding
                // ends the whole build, and no map is returned.
                Configuration config = getConnectionFactoryConfig(cfScope);
                bindConnectionFactory(config, bindingObjects);
            }
        }
    }

    private static Configuration getConnectionFactoryConfig(String cfConfigName) throws JMSException {
        return AxonConfigurationUtil.loadSCMConfiguration(null, cfConfigName, null);
    }

    private static void bindConnectionFactory(Configuration config, Map<String, Object> bindingObjects) throws ConfigurationException, JMSException {
        String cfType = StringUtils.defaultString(config.getString(CONNECTION_FACTORIES_FACTORY_TYPE));
        String cfName = StringUtils.defaultString(config.getString(CONNECTION_FACTORIES_JNDI_NAME));
        // Both keys are required; missing or empty values raise ConfigurationException before any
        // object is built.
        if(StringUtils.isEmpty(cfType)) throw new ConfigurationException("FactoryType should be specified ");
        if(StringUtils.isEmpty(cfName)) throw new ConfigurationException("JndiName should be specified");

        // The type must match an AxonConnectionFactoryType constant exactly, with no trimming or
        // case change; otherwise valueOf throws IllegalArgumentException.
        AxonConnectionFactoryType cft = AxonConnectionFactoryType.valueOf(cfType);
        AxonConfiguration axonConfig = null;
        try {
            axonConfig = AxonConfigurationBuilder.from(config);
        } catch (Exception ex) {
            throw new AxonJMSException("Failed to build configuration.", ex);
        }

        // Each case binds the factory class matching the type under the JNDI name; a later scope
        // with the same JNDI name replaces an earlier one.
        switch (cft) {
            case ConnectionFactory:
            {
                bindingObjects.put(cfName, new AxonConnectionFactory(axonConfig));
                break;
            }
            case QueueConnectionFactory:
            {
                bindingObjects.put(cfName, new AxonQueueConnectionFactory(axonConfig));
                break;
            }
            case TopicConnectionFactory:
            {
                bindingObjects.put(cfName, new AxonTopicConnectionFactory(axonConfig));
                break;
            }
        }
    }

    private static void bindDestinations(Configuration configuration, Map<String, Object> bindingObjects) throws ConfigurationException, JMSException {
        String destinationQueues = StringUtils.defaultString(configuration.getString(DESTINATION_QUEUES)).trim();
        // Unlike the factory scopes, String.split treats PROPS_SEPARATOR as a regular expression
        // and keeps empty tokens between separators, so the isEmpty check below skips them; an
        // unset property yields one empty token.
        String[] dqs = destinationQueues.split(PROPS_SEPARATOR);
        for (String dq : dqs) {
            if(!StringUtils.isEmpty(dq)) {
                // The token fills the {0} placeholder of the name and JNDI-name key patterns; with
                // keys laid out as in the format above, token q1 would read
                // destination.queues.q1.name and destination.queues.q1.jndiName. A missing key
                // becomes an empty string, so a queue without a jndiName is bound under the empty
                // key.
                String queueName = StringUtils.defaultString(configuration.getString( MessageFormat.format(DESTINATION_QUEUES_QUEUE_NAME, dq)));
                String jndiName = StringUtils.defaultString(configuration.getString(MessageFormat.format(DESTINATION_QUEUES_JNDI_NAME, dq)));
                LOGGER.debugPrintf("Creating messaging Queue", LogVar.with("jndiName",jndiName), LogVar.with("queueName",queueName));
                // Duplicate JNDI names overwrite the earlier entry; the last queue listed wins.
                bindingObjects.put(jndiName, new AxonQueue(queueName));
            }
        }

        String destinationTopics = StringUtils.defaultString(configuration.getString(DESTINATION_TOPICS)).trim();
        // Topics follow the same split, key lookup and empty-string fallback as queues and are
        // bound after them, so a topic sharing a queue's JNDI name replaces it.
        String[] tps = destinationTopics.split(PROPS_SEPARATOR);
        for (String tp : tps) {
            if(!StringUtils.isEmpty(tp)) {
                String topicName = StringUtils.defaultString(configuration.getString(MessageFormat.format(DESTINATION_TOPICS_TOPIC_NAME, tp)));
                String jndiName = StringUtils.defaultString(configuration.getString( MessageFormat.format(DESTINATION_TOPICS_JNDI_NAME, tp)));
                LOGGER.debugPrintf("Creating messaging Topic",LogVar.with("jndiName",jndiName),  LogVar.with("topicName",topicName));
                bindingObjects.put(jndiName, new AxonTopic(topicName));
            }
        }
    }
}
