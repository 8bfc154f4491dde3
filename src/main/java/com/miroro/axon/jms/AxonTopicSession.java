package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The {@link TopicSession} interface for Axon transport
 */
public class AxonTopicSession extends AxonSession implements TopicSession {

    /**
     * Create an {@link AxonTopicSession}
     * 
     * @param connection
     *            the {@link AxonConnection}
     * @throws JMSException
     *             if errors occur
     */
    AxonTopicSession(final AxonConnection connection, final boolean transacted,
            final int acknowledgeMode, final int connectionStartIndex) throws JMSException {
        super(connection, transacted, acknowledgeMode, connectionStartIndex);
    }

    /**
     * Creates a {@link TopicPublisher} for the specified destination.
     */
    @Override
    public TopicPublisher createPublisher(final Topic topic) throws JMSException {
        handleClosedSession();

        // The publisher is initialised before it is registered, so a failing init never leaves a
        // half-built producer in the session's map.
        AxonTopicPublisher out = new AxonTopicPublisher(this, topic);
        out.init();

        // Registration under its id lets the session find this producer later, e.g. to resend
        // backed-up messages on commit.
        messageProducers.put(out.getId(), out);

        return out;
    }

    /**
     * Creates a {@link TopicSubscriber} for the specified destination.
     */
    @Override
    public TopicSubscriber createSubscriber(final Topic topic) throws JMSException {
        handleClosedSession();

        // As with publishers, init runs before registration so only working consumers are tracked.
        AxonTopicSubscriber out = new AxonTopicSubscriber(this, topic);
        out.init();

        messageConsumers.put(out.getId(), out);

        return out;
    }

    /**
     * Creates a {@link TopicSubscriber} for the specified destination with a message selector.
     */
    @Override
    public TopicSubscriber createSubscriber(final Topic topic, final String messageSelector,
            final boolean noLocal) throws JMSException {
        handleClosedSession();

        // The selector and noLocal flag are handed to the consumer as given; no validation happens
        // here.
        AxonTopicSubscriber out =
                new AxonTopicSubscriber(this, topic, messageSelector, noLocal);
        out.init();

        messageConsumers.put(out.getId(), out);

        return out;
    }

}
