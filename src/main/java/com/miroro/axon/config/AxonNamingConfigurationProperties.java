/*
 * Gathers the string keys and defaults for JNDI naming setup. These cover system property names
 * that pick the JNDI configuration, keys of a jndi.properties style input, and CCM property keys
 * for connection factories and for queue and topic destinations.
 */
package com.miroro.axon.config;

public interface AxonNamingConfigurationProperties {

	// ccm/jndi properties to get the specified ccm.jndi.context
	String JNDI_PROVIDER_CONFIG_NAME = "com.miroro.platform.config.jndi.configName";
	String JNDI_PROVIDER_CONTEXT_NAME = "com.miroro.platform.config.jndi.contextName";

	//ccm/jndi default configuration name
	String DEFAULT_JNDI_CONFIG_NAME = "jndi-context";
	
	/**
	 * The standard Java EE component environment prefix; the trailing slash lets a name be
	 * appended directly.
	 */
	String JAVA_COMPONENT_CONTEXT_NAME = "java:comp/env/";

	// jndi.properties
	// jndi.properties received as part of the CCM configuration
	String MAAS_JNDI_CONFIG = "jms-jndi";
	String CONNECTION_FACTORY_CONFIG_LOCATION = "javax.naming.connection.factory.config.location";
	String CONNECTION_FACTORY_CONFIG = "javax.naming.connection.factory.config";

	String CONNECTION_FACTORY_NAMES = "javax.naming.connection.factory.names";
	String QUEUE_NAMES = "javax.naming.queue.names";
	String TOPIC_NAMES = "javax.naming.topic.names";

	// Default jndi.properties input
	String JNDI_PROPERTIES_CONFIGURATION_FILE = "axon.jndi.configuration.file";
	String JNDI_RESOURCE_FILE = "jndi.properties";
	String PROPS_PROVIDER_URL = "providerUrl";

	/**
	 * The connection factory prefixes end in a dot, so a full key is formed by appending a name.
	 */
	String PROPS_CONNECTION_FACTORY_PREFIX = "axon.config.cf.";
	String PROPS_QUEUE_CONNECTION_FACTORY_PREFIX = "axon.config.qcf.";
	String PROPS_TOPIC_CONNECTION_FACTORY_PREFIX = "axon.config.tcf.";

	/**
	 * Like the factory prefixes, these end in a dot so a name can be appended.
	 */
	String PROPS_QUEUE_PREFIX = "axon.queue.";
	String PROPS_TOPIC_PREFIX = "axon.topic.";

	String PROPS_SEPARATOR = ",";

	/**
	 * Provider URL scheme prefix, including the double slash.
	 */
	String PROPS_PROVIDER_JMS_PREFIX = "jms://";
	
	String NAMING_INITIAL_CONTEXT = "naming.initial.context";

	// CCM settings

	// name of the property to specify scope other than default
	String CONNECTION_FACTORIES_SCOPE = "connection.factories.scopeName";

	String CONNECTION_FACTORIES_FACTORY_TYPE = "connection.factory.type";
	String CONNECTION_FACTORIES_JNDI_NAME = "connection.factory.jndiName";
	/**
	 * The {0} placeholder must be filled before lookup; CONNECTION_FACTORIES_CONFIG_NAME is the
	 * unscoped form of this key.
	 */
	String CONNECTION_FACTORIES_CONFIG_NAME_WITH_SCOPE = "connection.factories.{0}.configName";
	String CONNECTION_FACTORIES_CONFIG_NAME = "connection.factory.configName";

	String DESTINATION_QUEUES = "destination.queues";
	/**
	 * Each queue key sits under DESTINATION_QUEUES, with a {0} placeholder to fill before lookup.
	 */
	String DESTINATION_QUEUES_QUEUE_NAME = "destination.queues.{0}.name";
	String DESTINATION_QUEUES_JNDI_NAME = "destination.queues.{0}.jndiName";
	String DESTINATION_TOPICS = "destination.topics";
	/**
	 * Topic keys follow the same pattern under DESTINATION_TOPICS.
	 */
	String DESTINATION_TOPICS_TOPIC_NAME = "destination.topics.{0}.name";
	String DESTINATION_TOPICS_JNDI_NAME = "destination.topics.{0}.jndiName";


}
