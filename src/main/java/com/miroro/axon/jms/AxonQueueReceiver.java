/*
 * A queue-typed consumer that leaves construction and selector handling to the base consumer and
 * adds only getQueue.
 */
package com.miroro.axon.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

final class AxonQueueReceiver extends AxonMessageConsumer implements QueueReceiver
{

    public AxonQueueReceiver(AxonSession session, Destination destination) throws JMSException
    {
        super(session, destination);
    }

    public AxonQueueReceiver(AxonSession session, Destination destination, String messageSelector) throws JMSException
    {
        super(session, destination, messageSelector);
    }

    @Override
    public Queue getQueue() throws JMSException
    {
        // The cast succeeds only when the destination given at construction is a Queue.
        return (Queue) super.getDestination();
    }

}
