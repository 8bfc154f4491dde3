/*
 * Topic connection factory that calls init() before building each AxonTopicConnection bound to
 * itself, with or without credentials. Its constructors pass the configuration source, a name, a
 * flag or an AxonConfiguration, to AxonConnectionFactory.
 */
package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class AxonTopicConnectionFactory extends AxonConnectionFactory implements TopicConnectionFactory {

  public AxonTopicConnectionFactory() {
    super();
  }

  public AxonTopicConnectionFactory(String configName) throws JMSException {
    this(null, configName);
  }

  private AxonTopicConnectionFactory(String cloudName, String configName) throws JMSException {
    super(configName);
  }

  public AxonTopicConnectionFactory(boolean useSCMConfig) throws JMSException {
    super(useSCMConfig);
  }

  public AxonTopicConnectionFactory(AxonConfiguration axonConfiguration) throws JMSException {
    super(axonConfiguration);
  }

  @Override
  public TopicConnection createTopicConnection() throws JMSException {
    // init() runs before the connection is built, since the connection constructor receives this
    // factory.
    this.init();
    return new AxonTopicConnection(this);
  }

  @Override
  public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
    this.init();
    return new AxonTopicConnection(this, userName, password);
  }

}
