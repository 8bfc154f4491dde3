package com.miroro.axon.jms;

import com.miroro.platform.logmon.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * The {@link TopicSubscriber} interface for Axon transport
 */
public class AxonTopicSubscriber extends AxonMessageConsumer implements TopicSubscriber {

    private static final Logger LOG = Logger.Factory.getLogger();

    /**
     * Create an {@link AxonTopicSubscriber} for a topic with a message selector
     * 
     * @param session
     *            the {@link AxonSession}
     * @param destination
     *            the {@link Topic}
     * @param messageSelector
     *            the message selector
     * @param noLocal
     *            should message sent from session's producers be ignored
     * 
     * @throws JMSException
     *             if errors occur
     */
    public AxonTopicSubscriber(final AxonSession session, final Destination destination,
            final String messageSelector, final boolean noLocal) throws JMSException {
        // A null subscription name marks this as a plain, non-named subscription.
        super(session, destination, messageSelector, noLocal, null);
    }

    /**
     * Create an {@link AxonTopicSubscriber} for a topic with a message selector
     * 
     * @param session
     *            the {@link AxonSession}
     * @param destination
     *            the {@link Topic}
     * @param messageSelector
     *            the message selector
     * @param noLocal
     *            should message sent from session's producers be ignored
     * @param subscriptionName
     *            the subscription name
     * 
     * @throws JMSException
     *             if errors occur
     */
    public AxonTopicSubscriber(final AxonSession session, final Destination destination,
            final String messageSelector, final boolean noLocal, final String subscriptionName)
            throws JMSException {
        super(session, destination, messageSelector, noLocal, subscriptionName);
    }

    /**
     * Create an {@link AxonTopicSubscriber} for a topic
     * 
     * @param session
     *            the {@link AxonSession}
     * @param destination
     *            the {@link Topic}
     * 
     * @throws JMSException
     *             if errors occur
     */
    public AxonTopicSubscriber(final AxonSession session, final Destination destination)
            throws JMSException {
        super(session, destination);
    }

    /**
     * Create an {@link AxonTopicSubscriber} for a topic
     * 
     * @param session
     *            the {@link AxonSession}
     * @param destination
     *            the {@link Topic}
     * @param messageSelector
     *            the message selector
     * 
     * @throws JMSException
     *             if errors occur
     */
    public AxonTopicSubscriber(final AxonSession session, final Destination destination,
            final String messageSelector) throws JMSException {
        super(session, destination, messageSelector);
    }

    /**
     * Get the noLocal attribute for this TopicSubscriber.
     */
    @Override
    public boolean getNoLocal() throws JMSException {
        boolean noLocal = super.getNoLocal();
        // The value is only logged on the way out; the result is exactly what the parent holds.
        LOG.debugPrintf("noLocal " + noLocal);

        return noLocal;
    }

    /**
     * The cast assumes the destination given at construction is a Topic; any other Destination
     * type makes this throw ClassCastException.
     */
    @Override
    public Topic getTopic() throws JMSException {
        // Callers such as AxonTopicSession always pass a Topic, which keeps this cast valid.
        return (Topic) getDestination();
    }

}
