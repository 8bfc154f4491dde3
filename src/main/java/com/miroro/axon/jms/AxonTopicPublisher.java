/*
 * Publishes to topics by mapping each publish overload onto the matching send of the inherited
 * producer. The forms without a topic go to the producer's own destination and the others to the
 * topic given, with delivery mode, priority and time to live passed unchanged.
 */
package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * The {@link TopicPublisher} for Axon transport; publishing is the shared producer's send.
 */
final class AxonTopicPublisher extends AxonMessageProducer implements TopicPublisher {

    AxonTopicPublisher(final AxonSession session, final Topic topic) throws JMSException {
        super(session, topic);
    }

    @Override
    public Topic getTopic() throws JMSException {
        // The constructor hands only a Topic to the superclass, and this cast relies on that.
        return (Topic) getDestination();
    }

    @Override
    public void publish(final Message message) throws JMSException {
        send(message);
    }

    @Override
    public void publish(final Message message, final int deliveryMode, final int priority, final long timeToLive)
            throws JMSException {
        send(message, deliveryMode, priority, timeToLive);
    }

    @Override
    public void publish(final Topic topic, final Message message) throws JMSException {
        send(topic, message);
    }

    @Override
    public void publish(final Topic topic, final Message message, final int deliveryMode, final int priority,
            final long timeToLive) throws JMSException {
        send(topic, message, deliveryMode, priority, timeToLive);
    }

}
