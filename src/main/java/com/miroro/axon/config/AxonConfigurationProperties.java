/*
 * Collects the names used to find messaging configuration in SCM and the property keys read from
 * it. These include the service and configuration names, system property names, connection and
 * usage policy keys, and per-datacenter and per-node keys.
 */
package com.miroro.axon.config;

public interface AxonConfigurationProperties {

	/**
	 * Its value is the placeholder name that appears in braces in MESSAGING_SCOPE_TEMPLATE.
	 */
	String MAAS_CLOUD_TEMPLATE_SCOPE = "maasCloud";

	/**
	 * AxonCloudConfigurationContext reads this system property when no cloud name is passed to it.
	 */
	String SYSTEM_PROPERTY_CLOUD_NAME = "com.miroro.platform.config.cloudName";
	/**
	 * AxonCloudConfigurationContext reads this system property when the config name argument is
	 * null or empty.
	 */
	String SYSTEM_PROPERTY_CONFIG_NAME = "com.miroro.platform.config.configName";

	String PROPERTY_CONFIG_NAME = "configName";
	String PROPERTY_CLOUD_NAME = "cloudName";

	String CLOUD_CONFIG_CLASSPATH_ROOT = "environmentConfig";

	/**
	 * Both AxonCloudConfigurationContext constructors set this as the service on their SCM
	 * context.
	 */
	String MAAS_SERVICE_NAME = "maas";
	/**
	 * Default config name, used when neither the argument nor the system property supplies one.
	 */
	String MAAS_MESSAGING_CONFIGURATION_NAME = "messaging";

	String MAAS_CONNECTION_POLICY_STATISTICS_ENABLE = "connection.policy.statistics.enable";
	String MAAS_CONNECTION_POLICY_STAT_SAMPLE_SIZE = "connection.policy.stats.sample.size";

	String MAAS_USAGE_POLICIES = "usage.policies";
	String MAAS_USAGE_POLICIES_LIMIT_STRATEGY = "usage.policies.limit.strategy";
	String MAAS_USAGE_POLICIES_LIMIT_TYPE = "usage.policies.limit.type";
	String MAAS_USAGE_POLICIES_LIMIT_CONNECTIONS = "usage.policies.limit.connections";
	String MAAS_USAGE_POLICIES_LIMIT_SESSIONS = "usage.policies.limit.sessions";
	String MAAS_USAGE_POLICIES_LIMIT_CONNECTION_TIMEOUT = "usage.policies.limit.connection.timeout";
	String MAAS_USAGE_POLICIES_LIMIT_SESSION_TIMEOUT = "usage.policies.limit.session.timeout";

	String MAAS_CONNECTION_POLICY_ATTEMPT_COUNT = "connection.policy.attempt.count";
	String MAAS_CONNECTION_POLICY_ATTEMPT_DELAY = "connection.policy.attempt.delay";

	String MAAS_CONNECTION_POLICY_RECONNECT_ATTEMPT_COUNT = "connection.policy.reconnect.attempt.count";
	String MAAS_CONNECTION_POLICY_RECONNECT_ATTEMPT_DELAY = "connection.policy.reconnect.attempt.delay";

	String MAAS_CONNECTION_POLICY_RESET_TIMEOUT = "connection.policy.reset.timeout";
	String MAAS_CONNECTION_POLICY_PRIMARY_DC_RECOVERY_TIMEOUT = "connection.policy.primary.datacenter.recovery.timeout";
	String MAAS_CONNECTION_POLICY_CORRELATIONID_ENABLE = "connection.policy.correlationid.enable";

	String MAAS_CONNECTION_POLICY_CLIENTID = "connection.policy.clientId";
	String MAAS_CONNECTION_POLICY_TOPOLOGY = "connection.policy.topology";
	String MAAS_CONNECTION_POLICY_LOAD_BALANCER = "connection.policy.loadBalancer";

	String MAAS_DATACENTERS = "datacenters";
	/**
	 * Carries a {0} placeholder, so a value must be substituted before the key can be looked up.
	 */
	String MAAS_DATACENTER_CLOUDS = "datacenters.{0}.clouds";
	String MAAS_DATACENTER = "datacenters.{0}";
	String MAAS_DATACENTER_FACTORY_CLASS = "datacenters.{0}.className";
	String PROPERTY_CLASS_NAME = "className";
	String PROPERTY_CLOUDS = "clouds";

	String MAAS_DATACENTERS_NODES = "datacenters.{0}.nodes";
	/**
	 * Two placeholders, {0} and {1}, must both be filled to form a usable node key.
	 */
	String MAAS_DATACENTERS_NODE = "datacenters.{0}.nodes.{1}";

	String MAAS_DATACENTERS_NODE_FACTORY_CLASS = "datacenters.{0}.nodes.{1}.className";

	/**
	 * The {maasCloud} segment matches MAAS_CLOUD_TEMPLATE_SCOPE.
	 */
	String MESSAGING_SCOPE_TEMPLATE = "/environment/{maasCloud}/dataCenter/node";

	/**
	 * AxonCloudConfigurationContext logs this text and throws it in an IllegalStateException when
	 * SCM returns no configuration.
	 */
	String MSG_CONFIGURATION_NOT_FOUND = "No Messaging Configuration found";

}
