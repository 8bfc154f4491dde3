/*
 * Holds the string keys shared by metrics, log fields and JNDI reference entries; as interface
 * fields they are all implicitly public, static and final. The dotted maas keys nest from
 * datacenter down through connection, session, producer and consumer, and each ends in an event
 * such as create, close or exception. The short single-word values serve as key names, and
 * CONFIG_LOCATION, QUEUE_NAME and TOPIC_NAME also act as the address types that the reference
 * object factory reads when it rebuilds an object.
 */
package com.miroro.axon.jms.stats;

/**
 * Constants for logging
 *
 */
public interface LoggerConstants {
    /*****************************************************
     * MaaS, Logmon Keys
     *****************************************************/
    public final String MAAS_ACTIVE_CONNECTION_COUNT = "maas.active.datacenter.connection.count";
    /**
     * These count keys share the prefix maas.version.datacenter.server.connection and add one
     * segment for each nested level.
     */
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_COUNT = "maas.version.datacenter.server.connection.count";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_COUNT = "maas.version.datacenter.server.connection.session.count";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_DESTINATION_SEND_COUNT = "maas.version.datacenter.server.connection.destination.send.count";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_DESTINATION_RECEIVE_COUNT = "maas.version.datacenter.server.connection.destination.receive.count";

    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTIONFACTORY_CREATE = "maas.version.datacenter.connectionfactory.create";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTIONFACTORY_EXCEPTION = "maas.version.datacenter.connectionfactory.exception";

    /**
     * Connection lifecycle keys; the session, producer and consumer groups below extend this
     * prefix with their own segment and event name.
     */
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_CREATE = "maas.version.datacenter.server.connection.create";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_CLOSE = "maas.version.datacenter.server.connection.close";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_START = "maas.version.datacenter.server.connection.start";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_STOP = "maas.version.datacenter.server.connection.stop";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_EXCEPTION = "maas.version.datacenter.server.connection.exception";

    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CREATE = "maas.version.datacenter.server.connection.session.create";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CLOSE = "maas.version.datacenter.server.connection.session.close";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_COMMIT = "maas.version.datacenter.server.connection.session.commit";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_ROLLBACK = "maas.version.datacenter.server.connection.session.rollback";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_RECOVER = "maas.version.datacenter.server.connection.session.recover";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_EXCEPTION = "maas.version.datacenter.server.connection.session.exception";

    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_PRODUCER_CREATE = "maas.version.datacenter.server.connection.session.producer.create";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_PRODUCER_CLOSE = "maas.version.datacenter.server.connection.session.producer.close";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_PRODUCER_SEND = "maas.version.datacenter.server.connection.session.producer.send";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_PRODUCER_EXCEPTION = "maas.version.datacenter.server.connection.session.producer.exception";

    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CONSUMER_CREATE = "maas.version.datacenter.server.connection.session.consumer.create";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CONSUMER_CLOSE = "maas.version.datacenter.server.connection.session.consumer.close";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CONSUMER_RECEIVE = "maas.version.datacenter.server.connection.session.consumer.receive";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CONSUMER_EXCEPTION = "maas.version.datacenter.server.connection.session.consumer.exception";
    /**
     * The message listener keys add one more level after consumer, for a listener being set and
     * closed.
     */
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CONSUMER_MESSAGELISTENER_SET = "maas.version.datacenter.server.connection.session.consumer.messagelistener.set";
    public final String MAAS_VERSION_DATACENTER_SERVER_CONNECTION_SESSION_CONSUMER_MESSAGELISTENER_CLOSE = "maas.version.datacenter.server.connection.session.consumer.messagelistener.close";



    /**
     * Also the RefAddr type that the reference object factory reads to set a connection factory's
     * configuration location.
     */
    public final String CONFIG_LOCATION = "configurationLocation";

    /**
     * VERSION and VERSION_PROPERTY hold the same string, so wherever keys are compared by value,
     * either one matches the other.
     */
    public final String VERSION = "version";
    public final String VERSION_PROPERTY = "version";
    public final String DATACENTER = "datacenter";
    public final String CONNECTIONFACTORY = "connectionfactory";
    public final String SERVER = "server";
    public final String CONNECTION = "connection";
    public final String AXON_CONNECTION = "axonConnection";
    public final String SESSION = "session";
    public final String PRODUCER= "producer";
    public final String CONSUMER = "consumer";
    public final String DESTINATION = "destination";
    public final String MESSAGELISTENER = "messagelistener";
    public final String EXCEPTION = "exception";
    /**
     * CLASSNAME ("classname") and CLASS_NAME ("className") differ only in case; string equality is
     * case-sensitive, so they are distinct keys.
     */
    public final String CLASSNAME = "classname";

    /**
     * CONFIGURATION and CONFIG_NAME both hold "configuration", so they cannot be told apart as
     * keys. The object factory reads AxonConfigurationProperties.PROPERTY_CONFIG_NAME ("configName")
     * rather than CONFIG_NAME.
     */
    public final String CONFIGURATION = "configuration";
    public final String CONNECTIONS = "connections";

    public final String STATUS = "status";
    public final String METHOD = "method";

    /**
     * CLASS holds "class", which is a third key distinct from both CLASSNAME and CLASS_NAME.
     */
    public final String CLASS = "class";

    public final String CONNECTION_URL = "connectionUrl";
    public final String CONNECTION_PROPS = "connectionProperties";

    public final String CORRELATION_ID = "correlationID";
    public final String TRANSACTION_ID = "transactionId";

    public final String MAX_LIMIT = "maxLimit";
    public final String USAGE_COUNT = "usageCount";
    public final String USAGE_PCT = "usagePercent";
    /**
     * These two are spaced phrases, not identifiers, so any comparison must match them exactly,
     * spaces and capitals included.
     */
    public final String CONNECTION_LIMIT_OVERFLOW = "Connection Limit Overflow";
    public final String SESSION_LIMIT_OVERFLOW = "Session Limit Overflow";

    /**
     * JNDI_CONFIG and JNDI_NAME are plain key names; neither is among the address types the object
     * factory reads.
     */
    public final String JNDI_CONFIG = "jndiConfig";
    public final String JNDI_NAME = "jndiName";
    /**
     * TOPIC_NAME and QUEUE_NAME are also RefAddr types: the object factory stores either one as
     * the destination name, and the stored class name decides between queue and topic.
     */
    public final String TOPIC_NAME = "topicName";
    public final String QUEUE_NAME = "queueName";
    public final String CONFIG_NAME = "configuration";

    /**
     * CONFIG_REQUEST and the configuration property keys below use longer spellings than
     * CONFIGURATION, so none of them collide with it.
     */
    public final String CONFIG_REQUEST = "configurationRequest";
    public final String CONTEXT = "context";
    public final String BINDINGS = "bindings";
    public final String CLASS_NAME = "className";

    public final String CONFIG_PROPS = "configurationProps";
    public final String CONFIG_PROP_NAME = "configurationPropName";
    public final String CONFIG_PROP_VALUE = "configurationPropValue";
}
