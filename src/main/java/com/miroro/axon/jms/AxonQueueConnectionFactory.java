package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Factory for creating QueueConnections.
 */
public final class AxonQueueConnectionFactory extends AxonConnectionFactory implements QueueConnectionFactory {
    /**
     * No-argument constructor with no configuration loaded here; init is called later when a
     * connection is created.
     */
    public AxonQueueConnectionFactory() {
    }

    /**
     * Basic constructor.
     * 
     * @param configName
     *            Name of the configuration to load.
     *            
     * @throws JMSException
     */
    public AxonQueueConnectionFactory(String configName) throws JMSException {
        // Passes null as the cloud name, which the private constructor ignores.
        this(null, configName);
    }

    /**
     * Basic constructor.
     * 
     * @param cloudName
     *            Not used.
     * @param configName
     *            Name of the configuration to load.
     * @throws JMSException
     */
    private AxonQueueConnectionFactory(String cloudName, String configName) throws JMSException {
      // Only configName reaches the parent; cloudName is dropped.
      super(configName);
    }

    /**
     * Basic constructor.
     * 
     * @param useSCMConfig
     *            Flag to indicate that the configuration should be found within
     *            source control.
     * @throws JMSException
     */
    public AxonQueueConnectionFactory(boolean useSCMConfig)
            throws JMSException {
        super(useSCMConfig);
    }

    /**
     * Constructor that can import an already built AxonConfiguration object.
     * 
     * @param axonConfiguration
     *            - An instantiated AxonConfiguration instance.
     * @throws JMSException
     */
    public AxonQueueConnectionFactory(AxonConfiguration axonConfiguration) throws JMSException {
        super(axonConfiguration);
    }

    @Override
    public QueueConnection createQueueConnection() throws JMSException {
        // init runs on every connection request, before the connection is built from this factory.
        init();
        return new AxonQueueConnection(this);
    }

    @Override
    public QueueConnection createQueueConnection(String user, String password) throws JMSException {
        // The user and password are passed to the connection as given; this factory does no
        // checking of them.
        init();
        return new AxonQueueConnection(this, user, password);
    }
}
