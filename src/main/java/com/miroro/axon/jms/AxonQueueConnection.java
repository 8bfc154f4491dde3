/*
 * Narrows the shared connection class to the point-to-point domain. Sessions are created as the
 * QUEUESESSION type and cast to QueueSession. Queue consumers pass straight to the base class, and
 * durable topic consumers are refused. Both constructors only forward the factory and the optional
 * credentials.
 */
package com.miroro.axon.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public final class AxonQueueConnection extends AxonConnection implements QueueConnection
{

    public AxonQueueConnection(AxonConnectionFactory connectionFactory) throws JMSException
    {
        super(connectionFactory);
    }

    public AxonQueueConnection(AxonConnectionFactory connectionFactory, String userName, String password) throws JMSException
    {
        super(connectionFactory, userName, password);
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool serverSessionPool, int maxMessages) throws JMSException
    {
        // Forwards unchanged, and exists to expose the Queue-typed signature that QueueConnection
        // requires.
        return super.createConnectionConsumer(queue, messageSelector, serverSessionPool, maxMessages);
    }

    @Override
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // The cast holds because the base is asked for a QUEUESESSION-type session.
        return (QueueSession) super.createSession(transacted, acknowledgeMode, SessionType.QUEUESESSION);
    }
    
    /**
     * QueueConnections cannot use durable subscribers therefore this is an unsupported function and will throw an exception
     */    
    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool serverSessionPool, int maxMessages) throws JMSException
    {
        throw new AxonJMSIllegalStateException( "QueueConnection cannot be used to create objects specific to the publish/subscribe domain." );
    }

}
