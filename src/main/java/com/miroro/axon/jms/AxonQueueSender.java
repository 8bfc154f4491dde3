/*
 * Sends to queues through the inherited producer: the queue-typed send overloads pass straight to
 * the superclass, and getQueue casts the producer's destination.
 */
package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * Queue sender backed by the shared producer logic; the queue is the producer's destination.
 */
final class AxonQueueSender extends AxonMessageProducer implements QueueSender
{

    AxonQueueSender(AxonSession session, Queue queue) throws JMSException
    {
        super(session, queue);
    }

    @Override
    public Queue getQueue() throws JMSException
    {
        // The constructor hands only a Queue to the superclass, and this cast relies on that.
        return (Queue) super.getDestination();
    }

    @Override
    public void send(Queue queue, Message message) throws JMSException
    {
        super.send(queue, message);
    }

    @Override
    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        super.send(queue, message, deliveryMode, priority, timeToLive);
    }

}
