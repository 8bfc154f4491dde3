/*
 * Wraps one native JMS session opened on a NativeConnectionWrapper and passes every Session call
 * straight to it, returning the native messages, producers, consumers and destinations as they
 * are. On top of that it carries a random id and two flags: closed, set by close, and valid,
 * cleared by invalidate. isValid combines these with the connection wrapper's closed flag. A
 * session therefore turns invalid once it is invalidated, closed, or its connection wrapper is
 * closed, in whatever order these happen.
 */
package com.miroro.axon.jms;

import com.miroro.axon.IValidatable;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * One native session on a {@link NativeConnectionWrapper}. It hands each call on to the native
 * session; it stays valid until it is invalidated or it or its native connection is closed.
 */
final class NativeSessionWrapper implements Session, IValidatable {

	/**
	 * A fresh random UUID for each wrapper tells apart two wrappers on the same native connection;
	 * it also forms the last part of toString.
	 */
	private final UUID id = UUID.randomUUID();

	private final NativeConnectionWrapper nativeConnectionWrapper;

	private final Session session;

	/**
	 * Set by close and never cleared. It is kept apart from valid so that isClosed can tell a
	 * closed session from one that was only invalidated.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Starts true; invalidate clears it and nothing here sets it back, so invalidation is one-way.
	 */
	private final AtomicBoolean valid = new AtomicBoolean(true);

	NativeSessionWrapper(final NativeConnectionWrapper nativeConnectionWrapper, final Session session) {
		this.nativeConnectionWrapper = nativeConnectionWrapper;
		this.session = session;
	}

	/**
	 * Lets callers reach the connection this session came from, for example to read its data
	 * center and connection names.
	 */
	NativeConnectionWrapper getNativeConnectionWrapper() {
		return this.nativeConnectionWrapper;
	}

	UUID getId() {
		return this.id;
	}

	@Override
	public boolean isValid() {
		// All three conditions must hold. For example, an open, never-invalidated session on a
		// closed connection wrapper gives true && true && false, which is false.
		return this.valid.get() && !this.closed.get() && !this.nativeConnectionWrapper.isClosed();
	}

	@Override
	public void invalidate() {
		// Only the flag changes; the native session is not closed here.
		this.valid.set(false);
	}

	boolean isClosed() {
		// Reports only this wrapper's own close; unlike isValid it ignores invalidation and the
		// connection's state.
		return this.closed.get();
	}

	@Override
	public BytesMessage createBytesMessage() throws JMSException {
		return this.session.createBytesMessage();
	}

	@Override
	public MapMessage createMapMessage() throws JMSException {
		return this.session.createMapMessage();
	}

	@Override
	public Message createMessage() throws JMSException {
		return this.session.createMessage();
	}

	@Override
	public ObjectMessage createObjectMessage() throws JMSException {
		return this.session.createObjectMessage();
	}

	@Override
	public ObjectMessage createObjectMessage(final Serializable object) throws JMSException {
		return this.session.createObjectMessage(object);
	}

	@Override
	public StreamMessage createStreamMessage() throws JMSException {
		return this.session.createStreamMessage();
	}

	@Override
	public TextMessage createTextMessage() throws JMSException {
		return this.session.createTextMessage();
	}

	@Override
	public TextMessage createTextMessage(final String text) throws JMSException {
		return this.session.createTextMessage(text);
	}

	@Override
	public boolean getTransacted() throws JMSException {
		return this.session.getTransacted();
	}

	@Override
	public int getAcknowledgeMode() throws JMSException {
		return this.session.getAcknowledgeMode();
	}

	@Override
	public void commit() throws JMSException {
		// Under JMS, commit and rollback apply only to a session created transacted; the wrapper
		// adds no check of its own.
		this.session.commit();
	}

	@Override
	public void rollback() throws JMSException {
		this.session.rollback();
	}

	@Override
	public void close() throws JMSException {
		// Marked closed before the native close, so the wrapper counts as closed and invalid even
		// if the native close throws.
		this.closed.set(true);
		this.session.close();
	}

	@Override
	public void recover() throws JMSException {
		this.session.recover();
	}

	@Override
	public MessageListener getMessageListener() throws JMSException {
		return this.session.getMessageListener();
	}

	@Override
	public void setMessageListener(final MessageListener listener) throws JMSException {
		this.session.setMessageListener(listener);
	}

	@Override
	public void run() {
		// Under JMS, run is the hook a ServerSession uses to make the session hand its loaded
		// messages to its listener; here it goes straight to the native session.
		this.session.run();
	}

	@Override
	public MessageProducer createProducer(final Destination destination) throws JMSException {
		// Producers and consumers come back unwrapped. Closing them or sending through them acts
		// on the native session directly and leaves this wrapper's flags untouched.
		return this.session.createProducer(destination);
	}

	@Override
	public MessageConsumer createConsumer(final Destination destination) throws JMSException {
		return this.session.createConsumer(destination);
	}

	@Override
	public MessageConsumer createConsumer(final Destination destination, final String messageSelector)
			throws JMSException {
		return this.session.createConsumer(destination, messageSelector);
	}

	@Override
	public MessageConsumer createConsumer(final Destination destination, final String messageSelector,
			final boolean noLocal) throws JMSException {
		return this.session.createConsumer(destination, messageSelector, noLocal);
	}

	@Override
	public MessageConsumer createSharedConsumer(final Topic topic, final String sharedSubscriptionName)
			throws JMSException {
		return this.session.createSharedConsumer(topic, sharedSubscriptionName);
	}

	@Override
	public MessageConsumer createSharedConsumer(final Topic topic, final String sharedSubscriptionName,
			final String messageSelector) throws JMSException {
		return this.session.createSharedConsumer(topic, sharedSubscriptionName, messageSelector);
	}

	@Override
	public Queue createQueue(final String queueName) throws JMSException {
		return this.session.createQueue(queueName);
	}

	@Override
	public Topic createTopic(final String topicName) throws JMSException {
		return this.session.createTopic(topicName);
	}

	@Override
	public TopicSubscriber createDurableSubscriber(final Topic topic, final String name) throws JMSException {
		return this.session.createDurableSubscriber(topic, name);
	}

	@Override
	public TopicSubscriber createDurableSubscriber(final Topic topic, final String name, final String messageSelector,
			final boolean noLocal) throws JMSException {
		return this.session.createDurableSubscriber(topic, name, messageSelector, noLocal);
	}

	@Override
	public MessageConsumer createDurableConsumer(final Topic topic, final String name) throws JMSException {
		return this.session.createDurableConsumer(topic, name);
	}

	@Override
	public MessageConsumer createDurableConsumer(final Topic topic, final String name, final String messageSelector,
			final boolean noLocal) throws JMSException {
		return this.session.createDurableConsumer(topic, name, messageSelector, noLocal);
	}

	@Override
	public MessageConsumer createSharedDurableConsumer(final Topic topic, final String name) throws JMSException {
		return this.session.createSharedDurableConsumer(topic, name);
	}

	@Override
	public MessageConsumer createSharedDurableConsumer(final Topic topic, final String name,
			final String messageSelector) throws JMSException {
		return this.session.createSharedDurableConsumer(topic, name, messageSelector);
	}

	@Override
	public QueueBrowser createBrowser(final Queue queue) throws JMSException {
		return this.session.createBrowser(queue);
	}

	@Override
	public QueueBrowser createBrowser(final Queue queue, final String messageSelector) throws JMSException {
		return this.session.createBrowser(queue, messageSelector);
	}

	@Override
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return this.session.createTemporaryQueue();
	}

	@Override
	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return this.session.createTemporaryTopic();
	}

	@Override
	public void unsubscribe(final String name) throws JMSException {
		this.session.unsubscribe(name);
	}

	@Override
	public String toString() {
		// Yields dataCenter/connection/uuid, because the connection wrapper's toString supplies
		// the first two parts.
		return this.nativeConnectionWrapper + "/" + this.id;
	}
}
