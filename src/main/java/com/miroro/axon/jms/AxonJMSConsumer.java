/*
 * Adapts the session-based AxonMessageConsumer to the JMS 2.0 JMSConsumer interface. A constructor
 * asks the AxonSession to create the underlying consumer, and the other methods delegate to it.
 * Each checked JMSException is logged together with the connection's version and active data
 * center, then rethrown as a JMSRuntimeException that carries only the message text. A local
 * closed flag is set by close(), and the receiveBody variants check it. Message bodies are read
 * through getBody according to the message subtype.
 */
package com.miroro.axon.jms;

import static com.miroro.platform.logmon.LogVar.with;

import com.miroro.platform.logmon.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSConsumer;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class AxonJMSConsumer implements JMSConsumer {

    private static final Logger LOG = Logger.Factory.getLogger();
    /**
     * The session, consumer and selector are set once, by initialize or initializeDurable during
     * construction.
     */
    private AxonSession session = null;
    private AxonMessageConsumer consumer = null;
    private String messageSelector = null;
    /**
     * The receiveBody methods check this flag, but the plain receive methods do not.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public AxonJMSConsumer(final AxonSession session, final Destination destination,
            final String messageSelector, final boolean noLocal) {
        initialize(session, destination, messageSelector, noLocal);
    }

    public AxonJMSConsumer(final AxonSession session, final Destination destination) {
        this(session, destination, null, false);
    }

    public AxonJMSConsumer(final AxonSession session, final Destination destination,
            final String messageSelector) {
        this(session, destination, messageSelector, false);
    }

    public AxonJMSConsumer(final AxonSession session, final Topic topic,
            final String subscriptionName,
            final boolean isDurable, final boolean isShared) {
        // Takes the subscription path with a null selector and noLocal false.
        this(session, topic, subscriptionName, null, false, isDurable, isShared);
    }

    public AxonJMSConsumer(final AxonSession session, final Topic topic,
            final String subscriptionName,
            final String messageSelector, final boolean noLocal,
            final boolean isDurable, final boolean isShared) {

        // Creating the consumer through the same session ties its lifecycle to that session and
        // its connection.
        initializeDurable(session, topic, subscriptionName, messageSelector, noLocal, isDurable, isShared);
    }

    private void initialize(final AxonSession session, final Destination destination,
            final String messageSelector, final boolean noLocal) {
        try {
            this.session = session;
            this.messageSelector = messageSelector;
            // The cast assumes the session returns an AxonMessageConsumer. A ClassCastException
            // would escape without being logged.
            this.consumer = (AxonMessageConsumer) this.session.createConsumer(destination, messageSelector, noLocal);
        } catch (final JMSException jmse) {
            logError("Unable to initialize.", jmse);
            // Only the message text is kept, and the original JMSException is not attached as the
            // cause.
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    private void initializeDurable(final AxonSession session, final Topic topic,
            final String subscriptionName,
            final String messageSelector, final boolean noLocal,
            final boolean isDurable, final boolean isShared) {
        try {
            this.session = session;
            this.messageSelector = messageSelector;
            // The flags choose the factory method. For example, isDurable=true and isShared=false
            // calls createDurableConsumer with noLocal. The two shared variants take no noLocal
            // argument, and with both flags false a plain topic consumer is created, with
            // subscriptionName unused.
            if (isShared && isDurable) {
                this.consumer = (AxonMessageConsumer) this.session.createSharedDurableConsumer(topic, subscriptionName, messageSelector);
            } else if (isDurable) {
                this.consumer = (AxonMessageConsumer) this.session.createDurableConsumer(topic, subscriptionName,
                        messageSelector, noLocal);
            } else if (isShared) {
                this.consumer = (AxonMessageConsumer) this.session.createSharedConsumer(topic, subscriptionName,
                        messageSelector);
            } else {
                this.consumer = (AxonMessageConsumer) this.session.createConsumer(topic, messageSelector, noLocal);
            }
        } catch (final JMSException jmse) {
            logError("Unable to initialize.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    @Override
    public String getMessageSelector() {
        return this.messageSelector;
    }

    @Override
    public MessageListener getMessageListener() throws JMSRuntimeException {
        try {
            // The consumer holds the NativeMessageListenerWrapper and returns the caller's own
            // listener rather than the wrapper.
            return this.consumer.getMessageListener();
        } catch (final JMSException jmse) {
            logError("Unable to get the message listener.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    @Override
    public void setMessageListener(final MessageListener listener) throws JMSRuntimeException {
        try {
            // The consumer keeps the listener's wrapper, so closing the consumer, its session or
            // its connection stops the wrapper's polling. A JMSException here leaves the previous
            // listener in place.
            this.consumer.setMessageListener(listener);
        } catch (final JMSException jmse) {
            logError("Unable to set the message listener.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    @Override
    public Message receive() {
        try {
            return this.consumer.receive();
        } catch (final JMSException jmse) {
            logError("Unable to receive.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    @Override
    public Message receive(final long timeout) {
        try {
            return this.consumer.receive(timeout);
        } catch (final JMSException jmse) {
            logError("Unable to receive.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    @Override
    public Message receiveNoWait() {
        try {
            return this.consumer.receiveNoWait();
        } catch (final JMSException jmse) {
            logError("Unable to receive.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            // The flag is set before the underlying close, so the object counts as closed even if
            // that close throws.
            this.closed.set(true);
            this.consumer.close();

        } catch (final JMSException jmse) {
            logError("Unable to close.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    @Override
    public <T> T receiveBody(final Class<T> c) {
        // After close, this returns null without touching the consumer, which looks the same to
        // the caller as no message being available.
        if (!isClosed()) {
            try {
                final Message message = this.consumer.receive();
                return getMessageBody(message, c);
            } catch (final JMSException jmse) {
                logError("Unable to receive the message body.", jmse);
                throw new JMSRuntimeException(jmse.getMessage());
            }
        } else
            return null;
    }

    @Override
    public <T> T receiveBody(final Class<T> c, final long timeout) {
        if (!isClosed()) {
            try {
                // A timeout with no message gives a null message, and getMessageBody turns that
                // into a null result.
                final Message message = this.consumer.receive(timeout);
                return getMessageBody(message, c);
            } catch (final JMSException jmse) {
                logError("Unable to receive the message body.", jmse);
                throw new JMSRuntimeException(jmse.getMessage());
            }
        } else
            return null;
    }

    @Override
    public <T> T receiveBodyNoWait(final Class<T> c) {
        if (!isClosed()) {
            try {
                final Message message = this.consumer.receiveNoWait();
                return getMessageBody(message, c);
            } catch (final JMSException jmse) {
                logError("Unable to receive the message body.", jmse);
                throw new JMSRuntimeException(jmse.getMessage());
            }
        } else
            return null;
    }

    @SuppressWarnings("javadoc")
    public final boolean isClosed() {
        return this.closed.get();
    }

    /**
     * Dispatches on the four body-bearing subtypes. A plain Message or any other type raises
     * MessageFormatRuntimeException. If the requested class does not match the body, getBody
     * throws MessageFormatException, which is a JMSException, so the caller sees it as a
     * JMSRuntimeException.
     */
    private <T> T getMessageBody(final Message message, final Class<T> c) {
        // no message arrived (timeout or nothing available)
        if (message == null) {
            return null;
        }
        try {
            if (message instanceof TextMessage) {
                return ((TextMessage) message).getBody(c);
            } else if (message instanceof ObjectMessage) {
                return ((ObjectMessage) message).getBody(c);
            } else if (message instanceof MapMessage) {
                return ((MapMessage) message).getBody(c);
            } else if (message instanceof BytesMessage) {
                return ((BytesMessage) message).getBody(c);
            } else {
                // An exception is built here only so that the log entry has an exception field to
                // record.
                logError("Unable to receive the message body.", new Exception("Message is not in supported type list"));
                throw new MessageFormatRuntimeException("Message is not in supported type list");
            }
        } catch (final JMSException jmse) {
            logError("Unable to get the message body.", jmse);
            throw new JMSRuntimeException(jmse.getMessage());
        }
    }

    /**
     * The context comes from the session's connection. If reading the version or the active data
     * center throws, only a debug line is written, and the original error and message are not
     * logged.
     */
    private void logError(final String errorMessage, final Exception ex) {
        try {
            LOG.error(errorMessage,
                    new Object[]{with("version", this.session.getAxonConnection().getAxonConfiguration().getVersion()),
                            with("datacenter", this.session.getAxonConnection().getActiveDataCenter().getName()),
                            with("connection", this.session.getAxonConnection()), with("session", this.session), with("exception", ex)});
        } catch (final JMSException jmse) {
            LOG.debugPrintf("Failed to log.", new Object[] {jmse});
        }
    }
}
