package com.miroro.axon.jms;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * {@link Destination} utility methods
 */
final class DestinationUtils {

    private static final String ERR_TOPIC_SUPT = "Topics are currently not supported";

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private DestinationUtils() {}

    /**
     * Create the exception for unsupported TOPIC destinations
     * 
     * @return the {@link InvalidDestinationException}
     */
    static InvalidDestinationException handleTopicDestinations() throws InvalidDestinationException {
        // Returns rather than throws, so callers write "throw handleTopicDestinations()" and the
        // compiler sees the branch end.
        return new InvalidDestinationException(ERR_TOPIC_SUPT);
    }

    /**
     * Verify it's non-TOPIC
     * 
     * @param destination
     *            the {@link Destination}
     * @throws InvalidDestinationException
     *             if the destination is TOPIC
     */
    static void validateNonTopicDestinations(final Destination destination)
            throws InvalidDestinationException {
        // Any Topic implementation is rejected, not only ones created by this library.
        if (destination instanceof Topic) {
            throw handleTopicDestinations();
        }
    }

    /**
     * Verify the destination is not null
     * 
     * @param destination
     *            the {@link Destination}
     * @throws JMSException
     *             if the destination is null
     */
    static void validateDestinationIsNotNull(final Destination destination) throws JMSException {
        if (destination == null) {
            throw new InvalidDestinationException(
                    "A destination is required for sending messages.");
        }
    }

    /**
     * Verify the destination is null
     * 
     * @param destination
     *            the {@link Destination}
     * @throws JMSException
     *             if the destination is not null
     */
    static void validateDestinationIsNull(final Destination destination) throws JMSException {
        // For producers that already have a fixed destination.
        if (destination != null) {
            throw new InvalidDestinationException(
                    "You may not use a dynamic destination on a producer that is already assigned a destination");
        }
    }
}
