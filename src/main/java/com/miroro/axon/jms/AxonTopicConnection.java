/*
 * Topic form of AxonConnection that passes all its work to the base connection. The constructors
 * forward the factory and optional credentials, connection consumers are built by the base for a
 * Topic, and createTopicSession asks the base for a session of the TOPICSESSION type and returns
 * it as a TopicSession.
 */
package com.miroro.axon.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class AxonTopicConnection extends AxonConnection implements TopicConnection {

  /**
   * @param connectionFactory
   * @throws JMSException
   */
  public AxonTopicConnection(AxonConnectionFactory connectionFactory) throws JMSException {
    super(connectionFactory);
  }


  /**
   * @param connectionFactory
   * @param userName
   * @param password
   * @throws JMSException
   */
  public AxonTopicConnection(AxonConnectionFactory connectionFactory, String userName, String password)
          throws JMSException {
    super(connectionFactory, userName, password);
  }

  @Override
  public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
          ServerSessionPool serverSessionPool, int maxMessages) throws JMSException {
    return super.createConnectionConsumer(topic, messageSelector, serverSessionPool, maxMessages);
  }

  @Override
  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
    // The cast throws ClassCastException if the base returns a session that is not a TopicSession.
    return (TopicSession) super.createSession(transacted, acknowledgeMode, SessionType.TOPICSESSION);
  }

}
