/*
 * Presents a single JMS Session backed by several native sessions, one per native connection of
 * the owning AxonConnection, kept in a transactional or non-transactional session context chosen
 * at construction. Nothing native exists until init runs: it creates a native session on each open
 * connection, retrying under the connection policy, then re-initializes every registered browser,
 * producer and consumer so they bind to the new native sessions; reInit replaces the native
 * sessions in the same way. Create methods check the closed state, build an Axon wrapper, register
 * it under its UUID in a per-kind map and call its init, while the remove methods drop it again.
 * Session-level listeners and run are handled by AxonSessionMessageDispatcher, which reads the
 * consumer map to find listeners.
 */
package com.miroro.axon.jms;

import com.miroro.axon.IValidatable;
import com.miroro.axon.loadbalancer.AxonLoadBalancerType;
import com.miroro.axon.usage.AxonUsageType;
import com.miroro.platform.logmon.Logger;

import static com.miroro.platform.logmon.LogVar.with;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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

class AxonSession implements Session, IValidatable {

	private static final Logger LOG = Logger.Factory.getLogger(AxonSession.class);

	private static final String ERR_BYTES_MSG_SUPT = "Bytes messages are currently not supported.";

	private static final String ERR_TMP_DESTINATION_NOT_SUPPORTED = "Temporary Destinations are currently not supported for non-transacted session.";

	/**
	 * Random per instance; it alone drives equals, hashCode and toString, and it is the key the
	 * connection uses in removeSession.
	 */
	private final UUID id;

	private final AxonConnection connection;

	private final boolean transacted;

	private final int acknowledgeMode;

	/**
	 * Children are keyed by their own getId; concurrent maps let close and init iterate while
	 * children add or remove themselves without ConcurrentModificationException.
	 */
	private final Map<UUID, AxonQueueBrowser> queueBrowsers = new ConcurrentHashMap<UUID, AxonQueueBrowser>();

	protected final Map<UUID, AxonMessageConsumer> messageConsumers = new ConcurrentHashMap<UUID, AxonMessageConsumer>();

	protected final Map<UUID, AxonMessageProducer> messageProducers = new ConcurrentHashMap<UUID, AxonMessageProducer>();

	/**
	 * Assigned only in the constructor; it owns the native session wrappers that init, reInit,
	 * recover, unsubscribe and the temporary destination methods work through.
	 */
	private volatile IAxonSessionContext sessionContext;

	/**
	 * Starts false and becomes true only after init registers at least one native session;
	 * invalidate clears it again.
	 */
	private final AtomicBoolean valid = new AtomicBoolean(false);

	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Counts every native session created by init across all rounds and calls; it is never reset,
	 * and reInit does not add to it.
	 */
	private final AtomicInteger totalInitializedSessions = new AtomicInteger(0);

	/**
	 * Handed to the session context constructor and exposed through getConnectionStartIndex.
	 */
	private final AtomicInteger connectionStartIndex = new AtomicInteger(0);

	private AxonSessionMessageDispatcher sessionMessageDispatcher ;

	/**
	 * Builds the context and dispatcher but opens no native session, so init must run before the
	 * session is usable.
	 */
	AxonSession(final AxonConnection connection, final boolean transacted, final int acknowledgeMode, int connectionStartIndex)
			throws JMSException {
		this.id = UUID.randomUUID();
		this.connection = connection;
		this.acknowledgeMode = acknowledgeMode;
		this.transacted = transacted;
		this.connectionStartIndex.set(connectionStartIndex);
		if (transacted)
			this.sessionContext = new AxonTransactionalContext(this, connectionStartIndex);
		else
			this.sessionContext = new AxonNonTransactionalContext(this, connectionStartIndex);

		this.sessionMessageDispatcher = new AxonSessionMessageDispatcher(this) ;

		// Matched by the demark at the end of close.
		connection.getAxonConfiguration().getUsage().mark(AxonUsageType.JMS_SESSION);
	}

	public int getConnectionStartIndex() {
		return connectionStartIndex.get();
	}

	/**
	 * True only when the uuid is registered and at least one other browser is too: a map of {A}
	 * gives false for A, {A, B} gives true, and an unregistered uuid gives false.
	 */
	final boolean hasOtherRegisteredQueueBrowser(final UUID uuid) {
        return (!this.queueBrowsers.isEmpty() && this.queueBrowsers.containsKey(uuid) && this.queueBrowsers.size() > 1);
    }

    final boolean hasOtherRegisteredMessageConsumer(final UUID uuid) {
        return (!this.messageConsumers.isEmpty() && this.messageConsumers.containsKey(uuid) && this.messageConsumers.size() > 1);
    }

    final boolean hasOtherRegisteredMessageProducer(final UUID uuid) {
        return (!this.messageProducers.isEmpty() && this.messageProducers.containsKey(uuid) && this.messageProducers.size() > 1);
    }

    /**
     * Each check looks only at the map holding the uuid, so with consumers {A} and producers {P},
     * consumer A gets false: the producer is not counted as another object.
     */
    final boolean hasOtherRegisteredObjects(final UUID uuid) {
        return (hasOtherRegisteredMessageConsumer(uuid) || hasOtherRegisteredMessageProducer(uuid) || hasOtherRegisteredQueueBrowser(uuid));
    }

	final AxonConnection getAxonConnection() {
		return this.connection;
	}

	final AxonConfiguration getAxonConfiguration() throws JMSException {
		return this.connection.getAxonConfiguration();
	}

	/**
	 * Returns the live map, not a copy; the dispatcher iterates it to collect consumer listeners.
	 */
	final Map<UUID, AxonMessageConsumer> getMessageConsumers() {
		return messageConsumers;
	}

	final Map<UUID, AxonMessageProducer> getMessageProducers() {
		return messageProducers;
	}

	final int getTotalInitializedSessions() {
		return totalInitializedSessions.get();
	}

	/**
	 * Each round tries every connection, and the loop ends once the context reports a valid native
	 * session or the policy's attempt count runs out.
	 */
	final void init() throws JMSException {

		AxonConnectionPolicy connectionPolicy = connection.getAxonConfiguration().getConnectionPolicy();
		int attempt = 0;
		do {
			// The first pass runs without delay. With a reconnect count of 3, passes 1, 2 and 3
			// run and the loop breaks when attempt passes 3, so the count is total passes, not
			// extra retries. A count of 1 or less gives a single pass.
			if (attempt++ > 0) {
				if (attempt > connectionPolicy.getReconnectAttemptCount()) {
					break;
				}
				try {
					// An interrupt during the delay starts the next round at once; the interrupt
					// flag is restored for the caller.
					Thread.sleep(connectionPolicy.getReconnectAttemptDelay());
				} catch (InterruptedException ignore) {
					Thread.currentThread().interrupt();
				}
				LOG.debugPrintf("Failed to create session attempt %s", (attempt + "/" + connectionPolicy.getReconnectAttemptCount()));
			}
			// A failure on one connection does not stop the loop, so a single connection that
			// accepts a session is enough to end the retries.
			for (final NativeConnectionWrapper cn : this.connection.getConnections()) {
				try {
					if (!cn.isClosed()) {
						this.sessionContext.registerSession(
								new NativeSessionWrapper(cn, cn.createSession(this.getTransacted(), this.getAcknowledgeMode())));
						this.totalInitializedSessions.incrementAndGet();
						// Set on the first success; a later connection failing in the same round
						// does not clear it.
						this.valid.set(true);
						LOG.debugPrintf("maas.version.datacenter.server.connection.session.create",
								with("version", this.connection.getAxonConfiguration().getVersion()),
								with("datacenter",cn.getDataCenterName()),
								with("server", cn.getConnectionName()),
								with("connection", this.connection),
								with("session", this));
					}
				} catch (JMSException e) {
					// The failed connection is closed before the loop moves on, and the warning
					// records which data center and server refused the session.
					cn.close();
					LOG.warn("Unable to create a native session due to invalid connection state.",
							with("version", this.connection.getAxonConfiguration().getVersion()),
							with("datacenter", cn.getDataCenterName()),
							with("server", cn.getConnectionName()),
							with("connection", this.connection),
							with("session", this),
							with("exception", e.getMessage())
							);
					LOG.debugPrintf("Unable to create a native session due to invalid connection state.", e);
				}
			}
			//If no valid native session was created then repeat the attempt to create the sessions
		} while (!this.sessionContext.hasValidNativeSession());

		// Reached with no valid session only when the loop broke because the attempts ran out.
		if (!sessionContext.hasValidNativeSession()) {
			throw new javax.jms.IllegalStateException("Unable to create a valid session.");
		}

		// On a first init these maps are usually empty; on a repeated init they make existing
		// children move to the new native sessions.
		for (AxonMessageConsumer mc : this.messageConsumers.values()) {
			mc.reInit();
		}

		for (AxonMessageProducer mp : this.messageProducers.values()) {
			mp.reInit();
		}
		for (AxonQueueBrowser qb : this.queueBrowsers.values()) {
			qb.reInit();
		}

	}

	/**
	 * Synchronized with close, commit and rollback so the native sessions are not swapped in the
	 * middle of those calls.
	 */
	final synchronized void reInit () throws JMSException {

		// A transacted session saves its states and is marked rollback-only before its native
		// sessions are replaced.
		if (this.getTransacted()) {
			AxonTransactionalContext txContext = (AxonTransactionalContext)this.getSessionContext() ;
			txContext.backupStates();
			txContext.setRollbackOnly();
		}

		for (NativeSessionWrapper nsw : sessionContext.getActiveSessions()) {
			try {
				nsw.close();
				// A wrapper is unregistered only after it closes; if close throws, the failure is
				// logged and the wrapper stays registered.
				sessionContext.unregisterSession(nsw);
			}
			catch (JMSException jmse) {
				LOG.debugPrintf("Failed to close the session.", jmse);
			}
		}

		// Unlike init, closed connections are not skipped and nothing is retried; a JMSException
		// from createSession propagates, skipping the remaining connections and the child
		// re-initialization below.
		for (final NativeConnectionWrapper cn : this.connection.getConnections()) {
			this.sessionContext.registerSession(new NativeSessionWrapper(cn,
					cn.createSession(this.getTransacted(), this.getAcknowledgeMode())));
		}

		for (AxonMessageConsumer mc : this.messageConsumers.values()) {
			mc.reInit();
		}

		for (AxonMessageProducer mp : this.messageProducers.values()) {
			mp.reInit();
		}

		for (AxonQueueBrowser qb : this.queueBrowsers.values()) {
			qb.reInit();
		}
	}

	final IAxonSessionContext getSessionContext() {
		return this.sessionContext;
	}

	/**
	 * Only clears the flag and closes nothing; isValid stays false until init succeeds again.
	 */
	@Override
	public final void invalidate() {
		this.valid.set(false);
	}

	@Override
	public final boolean isValid() {
		// All three must hold: init succeeded, the context still has a valid native session and
		// close has not run.
		return this.valid.get() && this.sessionContext.hasValidNativeSession() && !this.closed.get();
	}

	final UUID getId() {
		return this.id;
	}

	/**
	 * A browser that fails to close is logged and the rest are still closed; the map is cleared
	 * afterwards in every case.
	 */
	private void closeQueueBrowsers(){
		for (AxonQueueBrowser aqb : queueBrowsers.values()) {
			try {
                aqb.close();
			} catch (JMSException e) {
				LOG.warn("Unable to close queue browser", e);
			}
		}
		queueBrowsers.clear();
	}

	private void closeMessageConsumers(){

		for (AxonMessageConsumer amc : this.messageConsumers.values()) {
			try {
                amc.close();
			} catch (JMSException e) {
				LOG.warn("Unable to close message consumer", e);
			}
		}
		this.messageConsumers.clear();
	}

	private void closeMessageProducers() {

		for (AxonMessageProducer amp : this.messageProducers.values()) {
			try {
                amp.close();
			} catch (JMSException e) {
				LOG.warn("Unable to close message producer", e);
			}
		}
		this.messageProducers.clear();
	}

	/**
	 * closed is set first so concurrent create calls fail in handleClosedSession while children
	 * are torn down; closing a closed session does nothing. The session is removed from the
	 * connection even if teardown throws, but then the usage demark is skipped.
	 */
	@Override
	public final synchronized void close() throws JMSException {
		// getAndSet lets only the first of several concurrent callers perform the teardown.
		if (this.closed.getAndSet(true)) {
			return;
		}
		try {
			// Teardown order: browsers, then producers, then consumers, then the native sessions
			// in the context, and the dispatcher last.
			closeQueueBrowsers();
			closeMessageProducers();
			closeMessageConsumers();
			sessionContext.close();
            this.sessionMessageDispatcher.close();
		}
        finally 
        {
			connection.removeSession(this.id);
		}
		connection.getAxonConfiguration().getUsage().demark(AxonUsageType.JMS_SESSION);
	}

	/**
	 * Also fails when the owning connection is closed, even though this session's own closed flag
	 * is still false.
	 */
	final void handleClosedSession() throws JMSException{
		if (closed.get() || connection.isClosed()) {
			throw new javax.jms.IllegalStateException("Illegal State, the current session is closed.");
		}
	}

	/**
	 * Shared by commit and rollback, so rollback also reports the commit wording.
	 */
	final void handleNonTransactedSession() throws JMSException {
		if (!this.transacted) {
			throw new javax.jms.IllegalStateException("Unable to commit a non-transacted session");
		}
	}

	/**
	 * The transacted check runs first, so a closed non-transacted session reports "Unable to
	 * commit a non-transacted session" rather than the closed-state error.
	 */
	@Override
	public final synchronized void commit() throws javax.jms.JMSException {
		handleNonTransactedSession();
		handleClosedSession();
		if (transacted) {
			sessionContext.commit();
		}
	}

	@Override
	public final QueueBrowser createBrowser(final Queue queue) throws JMSException {
		handleClosedSession();
		final AxonQueueBrowser qb = new AxonQueueBrowser(this, queue);
		this.queueBrowsers.put(qb.getId(), qb);
		qb.init();
		return qb;
	}

	@Override
	public final QueueBrowser createBrowser(final Queue queue, final String messageSelector) throws JMSException {
		handleClosedSession();
		final AxonQueueBrowser qb = new AxonQueueBrowser(this, queue, messageSelector);
		this.queueBrowsers.put(qb.getId(), qb);
		qb.init();
		return qb;
	}

	final void removeQueueBrowser(final UUID uuid) {
		this.queueBrowsers.remove(uuid);
	}

	/**
	 * The closed check comes first, so a closed session gets IllegalStateException instead of
	 * UnsupportedOperationException.
	 */
	@Override
	public final BytesMessage createBytesMessage() throws JMSException {
		handleClosedSession();
		throw new UnsupportedOperationException(ERR_BYTES_MSG_SUPT);
	}

	/**
	 * Registered before init, as with browsers, so a consumer whose init throws remains in the
	 * map.
	 */
	@Override
	public final MessageConsumer createConsumer(final Destination destination) throws JMSException {
		handleClosedSession();
		AxonMessageConsumer ams = new AxonMessageConsumer(this, destination);
		this.messageConsumers.put(ams.getId(), ams);
		ams.init();
		return ams;

	}

	@Override
	public final MessageConsumer createConsumer(final Destination destination, final String messageSelector)
			throws JMSException {
		handleClosedSession();
		AxonMessageConsumer ams = new AxonMessageConsumer(this, destination, messageSelector);
		this.messageConsumers.put(ams.getId(), ams);
		ams.init();
		return ams;

	}

	@Override
	public final MessageConsumer createConsumer(final Destination destination, final String messageSelector,
			final boolean noLocal) throws JMSException {
		handleClosedSession();
		AxonMessageConsumer ams = new AxonMessageConsumer(this, destination, messageSelector, noLocal, null);
		this.messageConsumers.put(ams.getId(), ams);
		ams.init();
		return ams;
	}

	/**
	 * AxonTopicSubscriber is kept in the consumer map, so it is re-initialized, closed and offered
	 * to the dispatcher like any other consumer.
	 */
	@Override
	public final TopicSubscriber createDurableSubscriber(final Topic topic, final String name) throws JMSException {
		handleClosedSession();
		AxonTopicSubscriber ats = new AxonTopicSubscriber(this, topic, null, false, name);
		this.messageConsumers.put(ats.getId(), ats);
		ats.init();
		return ats;

	}

	@Override
	public final TopicSubscriber createDurableSubscriber(final Topic topic, final String name,
			final String messageSelector, final boolean noLocal) throws JMSException {
		handleClosedSession();
		AxonTopicSubscriber ats = new AxonTopicSubscriber(this, topic, messageSelector, noLocal, name);
		this.messageConsumers.put(ats.getId(), ats);
		ats.init();
		return ats;
	}

	@Override
	public final MapMessage createMapMessage() throws JMSException {
		handleClosedSession();
		return new AxonMapMessage();
	}

	@Override
	public final Message createMessage() throws JMSException {
		handleClosedSession();
		return new AxonMessage();
	}

	@Override
	public final ObjectMessage createObjectMessage() throws JMSException {
		handleClosedSession();
		return new AxonObjectMessage();
	}

	@Override
	public final ObjectMessage createObjectMessage(final Serializable serializableObject) throws JMSException {
		handleClosedSession();
		return new AxonObjectMessage(serializableObject);
	}

	/**
	 * Unlike consumers and browsers, init runs before registration, so a producer whose init
	 * throws is never put in the map.
	 */
	@Override
	public final MessageProducer createProducer(final Destination destination) throws JMSException {
		handleClosedSession();
		AxonMessageProducer messageProducer = new AxonMessageProducer(this, destination);
		messageProducer.init();
		this.messageProducers.put(messageProducer.getId(), messageProducer);
		return messageProducer;
	}

	final void removeMessageProducer(final UUID id) {
		messageProducers.remove(id);
	}

	final void removeMessageConsumer(final UUID id) {
		messageConsumers.remove(id);
	}

	@Override
	public final Queue createQueue(final String queueName) throws JMSException {
		handleClosedSession();
		return new AxonQueue(queueName);
	}

	@Override
	public final StreamMessage createStreamMessage() throws JMSException {
		handleClosedSession();
		return new AxonStreamMessage();
	}

	/**
	 * Allowed only for a transacted context or a sticky load balancer type. A queue is created on
	 * each session in the returned list and only the last one is returned: with three sessions,
	 * three queues are created and the third comes back; an empty list gives null.
	 */
	@Override
	public final TemporaryQueue createTemporaryQueue() throws JMSException {
		TemporaryQueue tempQueue = null;
		handleClosedSession();
		if (!(sessionContext instanceof AxonTransactionalContext) &&
				!AxonLoadBalancerType.isSticky(getAxonConnection().getAxonConfiguration().getConnectionPolicy().getLoadBalancerType()))
			throw new UnsupportedOperationException(ERR_TMP_DESTINATION_NOT_SUPPORTED);
		List<NativeSessionWrapper> nativeSessionList = sessionContext.getNextSession();
		for (NativeSessionWrapper nativeSession : nativeSessionList){
			tempQueue = nativeSession.createTemporaryQueue();
		}
		return tempQueue;
	}

	/**
	 * Same rules as createTemporaryQueue: only the topic from the last session in the list is
	 * returned, and an empty list yields null.
	 */
	@Override
	public final TemporaryTopic createTemporaryTopic() throws JMSException {
		TemporaryTopic tempTopic = null;
		handleClosedSession();
		if (!(sessionContext instanceof AxonTransactionalContext)&&
				!AxonLoadBalancerType.isSticky(getAxonConnection().getAxonConfiguration().getConnectionPolicy().getLoadBalancerType()))
			throw new UnsupportedOperationException(ERR_TMP_DESTINATION_NOT_SUPPORTED);
		List<NativeSessionWrapper> nativeSessionList = sessionContext.getNextSession();
		for (NativeSessionWrapper nativeSession : nativeSessionList) {
			tempTopic = nativeSession.createTemporaryTopic();
		}
		return tempTopic;
	}

	@Override
	public final TextMessage createTextMessage() throws JMSException {
		handleClosedSession();
		return new AxonTextMessage();
	}

	@Override
	public final TextMessage createTextMessage(final String text) throws JMSException {
		handleClosedSession();
		return new AxonTextMessage(text);
	}

	@Override
	public final Topic createTopic(final String topicName) throws JMSException {
		handleClosedSession();
		return new AxonTopic(topicName);
	}

	/**
	 * Returned as given to the constructor, with no closed check.
	 */
	@Override
	public final int getAcknowledgeMode() throws javax.jms.JMSException {
		return this.acknowledgeMode;
	}

	@Override
	public final MessageListener getMessageListener() throws JMSException {
		handleClosedSession();
		return sessionMessageDispatcher.getMessageListener();
	}

	@Override
	public final boolean getTransacted() throws javax.jms.JMSException {
		return this.transacted;
	}

	/**
	 * A failure on one native session is logged and the loop goes on, so recover returns normally
	 * even if every native session failed.
	 */
	@Override
	public final void recover() throws JMSException {
		handleClosedSession();
		for (NativeSessionWrapper nsw : this.sessionContext.getActiveSessions()) {
			try {
				nsw.recover();
			} catch (JMSException jmse) {
				LOG.warn("maas.version.datacenter.server.connection.session.recover",
						with("version", this.connection.getAxonConfiguration().getVersion()),
						with("datacenter", this.connection.getActiveDataCenter().getName()),
						with("server", nsw.getNativeConnectionWrapper().getConnectionName()),
						with("connection", this.connection),
						with("session", this),
						with("exception", jmse.getMessage())
				);
				LOG.debugPrintf("maas.version.datacenter.server.connection.session.recover", jmse);
			}
		}
		LOG.debugPrintf("maas.version.datacenter.server.connection.session.recover",
				with("version", this.connection.getAxonConfiguration().getVersion()),
	            with("datacenter", this.connection.getActiveDataCenter().getName()),
				with("connection", this.connection),
				with("session", this));
	}

	/**
	 * Same check order as commit; the context does the actual rollback.
	 */
	@Override
	public final synchronized void rollback() throws JMSException {
		handleNonTransactedSession();
		handleClosedSession();
		sessionContext.rollback();
	}

	/**
	 * Drains the dispatcher's queued messages on the calling thread.
	 */
	@Override
	public final void run() {
		sessionMessageDispatcher.start();
	}

	/**
	 * Clearing the listener with null is allowed on a closed session; only a non-null listener
	 * requires an open one.
	 */
	@Override
	public final void setMessageListener(final MessageListener messageListener) throws JMSException {
		if (messageListener != null) {
			handleClosedSession();
		}
		sessionMessageDispatcher.setMessageListener(messageListener);
	}

	public AxonSessionMessageDispatcher getSessionMessageDispatcher() {
		return sessionMessageDispatcher;
	}

	/**
	 * No closed check; the first native failure propagates and the remaining native sessions are
	 * not unsubscribed.
	 */
	@Override
	public final void unsubscribe(String topicName) throws JMSException {
		for (NativeSessionWrapper nsw : this.sessionContext.getActiveSessions()) {
			nsw.unsubscribe(topicName);
		}
	}

	/**
	 * Depends only on id, matching equals: the result is 31 plus the id's hash.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id.hashCode();
		return result;
	}

	/**
	 * Compares exact classes, so a subclass instance never equals an AxonSession even with the
	 * same id.
	 */
	@Override
	public final boolean equals (final Object obj){
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		final AxonSession other = (AxonSession) obj;
		if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return id.toString();
	}

	@Override
	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) throws JMSException {
		return createSharedConsumer(topic, sharedSubscriptionName, null);
	}

	/**
	 * Differs from createSharedDurableConsumer only in the final constructor argument, false here
	 * and true there.
	 */
	@Override
	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector)
			throws JMSException {
		handleClosedSession();
		AxonMessageConsumer ams = new AxonMessageConsumer(this, topic, messageSelector, sharedSubscriptionName, true,
				false);
		this.messageConsumers.put(ams.getId(), ams);
		ams.init();
		return ams;

	}

	@Override
	public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
		return createDurableConsumer(topic, name, null, false);
	}

	/**
	 * Builds a plain AxonMessageConsumer with the name as last argument, whereas
	 * createDurableSubscriber builds an AxonTopicSubscriber.
	 */
	@Override
	public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal)
			throws JMSException {
		handleClosedSession();
		AxonMessageConsumer ams = new AxonMessageConsumer(this, topic, messageSelector, noLocal, name);
		this.messageConsumers.put(ams.getId(), ams);
		ams.init();
		return ams;

	}

	@Override
	public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
		return createSharedDurableConsumer(topic, name, null);
	}

	@Override
	public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector)
			throws JMSException {
		handleClosedSession();
		AxonMessageConsumer ams = new AxonMessageConsumer(this, topic, messageSelector, name, true, true);
		this.messageConsumers.put(ams.getId(), ams);
		ams.init();
		return ams;
	}

}
