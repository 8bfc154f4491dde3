/*
 * Presents one JMS connection backed by one native connection for each connection factory of the
 * active data center; the constructor opens them through initializeConnections. Sessions made here
 * get a start index that cycles through the factories, are registered in a map by id, and are
 * closed or reinitialized together. When start finds no running native connection, it raises
 * partial-failure notices. While the policy allows attempts, notify and handlePartialState then
 * probe the native connections with refreshConnections and start the connection monitor, counting
 * in retryCount. The client id can be set until start, stop, setExceptionListener, createSession
 * or close locks it; usage is marked at creation and demarked on the first close.
 */
package com.miroro.axon.jms;

import com.miroro.axon.INotifiable;
import com.miroro.axon.NotificationType;
import com.miroro.axon.usage.AxonUsageType;
import com.miroro.axon.utils.StringUtils;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

class AxonConnection implements javax.jms.Connection, INotifiable {

	private static final Logger LOG = Logger.Factory.getLogger();

	private static final String ERR_CONNECTION_CLOSED = "Connection is closed.";
	private static final String ERR_CLIENT_ID_LOCKED = "Unable to set client id once the connection has been started.";

	/**
	 * Read on every use for the data centers, the connection policy, the usage counter and the
	 * version logged, so none of these are cached here.
	 */
	private final AxonConnectionFactory connectionFactory;
	private final ConnectionMetaData connectionMetaData;
	private final ExceptionListener exceptionListener;
	/**
	 * One wrapper per native connection that opened in the active data center; a copy-on-write
	 * list, so the for-each loops in close, start and stop walk a snapshot while clearConnections
	 * or refreshConnections change the list.
	 */
	private final List<NativeConnectionWrapper> connections;
	/**
	 * Sessions made by createSession, keyed by session id; removeSession drops one and close
	 * clears them all.
	 */
	private final Map<UUID, AxonSession> sessionMap;
	/**
	 * Set once initializeConnections has at least one native connection; nothing in this class
	 * clears it again.
	 */
	private final AtomicBoolean initialized;
	/**
	 * Lets initializeUnderlyingConnectionExceptionListeners hook the native connections at most
	 * once.
	 */
	private final AtomicBoolean initializedExceptionListener;
	/**
	 * Starts true; disableClientId clears it and nothing sets it back, after which setClientID
	 * throws.
	 */
	private final AtomicBoolean clientIdSettable;
	private final AtomicBoolean closed;
	private final AtomicBoolean started;
	/**
	 * Index into the configuration's data center list, read by getActiveDataCenter; it starts at
	 * 0.
	 */
	private final AtomicInteger activeDataCenterIndex;
	/**
	 * Start index handed to each new session; with three factories, successive sessions get 0, 1,
	 * 2, 0 and so on.
	 */
	private final AtomicInteger connectionStartIndex;
	/**
	 * Counts notify calls since start last reset it, and is compared with the policy's connection
	 * attempt count.
	 */
	private final AtomicInteger retryCount;
	private AxonConnectionMonitor connectionMonitor;
	private final UUID id;
	private final String userName;
	private final String password;
	private String clientId;

	private void disableClientId() {
		clientIdSettable.set(false);
	}

	/**
	 * The factory's client id, from the connection policy, is the connection's until the
	 * application sets its own.
	 */
	private void setDefaultClientId() throws javax.jms.JMSException {
		if (!StringUtils.isEmpty(this.connectionFactory.getClientId())) {
			// Runs while the connection list is still empty, so it only stores the id;
			// initializeConnections then sets it on each native connection as it opens.
			setClientID(this.connectionFactory.getClientId());
		}
	}

	AxonConnection(final AxonConnectionFactory connectionFactory) throws javax.jms.JMSException {

		connectionMetaData = AxonConnectionMetaData.getInstance();
		exceptionListener = new AxonExceptionListener(this);
		connections = new CopyOnWriteArrayList<NativeConnectionWrapper>();
		sessionMap = new ConcurrentHashMap<UUID, AxonSession>();
		initialized = new AtomicBoolean(false);
		initializedExceptionListener = new AtomicBoolean(false);
		clientIdSettable = new AtomicBoolean(true);
		closed = new AtomicBoolean(false);
		started = new AtomicBoolean(false);
		activeDataCenterIndex = new AtomicInteger(0);
		connectionStartIndex = new AtomicInteger(0);
		retryCount = new AtomicInteger(0);
		id = UUID.randomUUID();

		// A null factory or an invalid configuration throws here, before any native connection is
		// opened or usage marked.
		if ((connectionFactory == null) || (!connectionFactory.getAxonConfiguration().isValid())) {
			throw new javax.jms.IllegalStateException("Unable to create a connection, please check your configuration.");

		}

		this.connectionFactory = connectionFactory;
		clientId = null;
		userName = null;
		password = null;

		// Connecting happens inside the constructor, so an unreachable data center makes the
		// constructor throw and no usage is marked. The client id is taken first, so each native
		// connection gets it before anything else uses that connection.
		setDefaultClientId();
		initializeConnections();

		markConnectionUsage();

	}

	/**
	 * Same steps as the other constructor, but keeps the user name and password, which
	 * initializeConnections passes to the factories only when both are non-empty.
	 */
	AxonConnection(final AxonConnectionFactory connectionFactory, final String userName, final String password)
	        throws javax.jms.JMSException {

		connectionMetaData = AxonConnectionMetaData.getInstance();
		exceptionListener = new AxonExceptionListener(this);
		connections = new CopyOnWriteArrayList<NativeConnectionWrapper>();
		sessionMap = new ConcurrentHashMap<UUID, AxonSession>();
		initialized = new AtomicBoolean(false);
		initializedExceptionListener = new AtomicBoolean(false);
		clientIdSettable = new AtomicBoolean(true);
		closed = new AtomicBoolean(false);
		started = new AtomicBoolean(false);
		activeDataCenterIndex = new AtomicInteger(0);
		connectionStartIndex = new AtomicInteger(0);
		retryCount = new AtomicInteger(0);
		id = UUID.randomUUID();

		if ((connectionFactory == null) || (!connectionFactory.getAxonConfiguration().isValid())) {
			throw new javax.jms.IllegalStateException("Unable to create a connection, please check your configuration.");

		}

		this.connectionFactory = connectionFactory;
		clientId = null;
		this.userName = userName;
		this.password = password;

		setDefaultClientId();
		initializeConnections();

		markConnectionUsage();

	}

	/**
	 * Marks this connection's usage once it is connected; when the usage limit refuses it, the
	 * native connections just opened are closed before the refusal is thrown.
	 */
	private void markConnectionUsage() throws javax.jms.JMSException {
		try {
			this.connectionFactory.getAxonConfiguration().getUsage().mark(AxonUsageType.JMS_CONNECTION);
		} catch (final javax.jms.JMSException e) {
			// The monitor is stopped first because a partial failure during initializeConnections
			// may already have started it for this connection.
			AxonConnectionMonitor.stopConnectionMonitor(this);
			clearConnections();
			throw e;
		}
	}

	final AxonConfiguration getAxonConfiguration() throws javax.jms.JMSException {
		return this.connectionFactory.getAxonConfiguration();
	}

	/**
	 * Hands out the live list, not a copy, so callers see later additions and removals.
	 */
	final synchronized List<NativeConnectionWrapper> getConnections() {
		return this.connections;
	}

	/**
	 * Closes every native connection, logging each failure instead of throwing, then empties the
	 * list; used before a fresh initialization, on a security refusal and when the usage mark is
	 * refused.
	 */
	private synchronized void clearConnections() {

		for (javax.jms.Connection cn : this.connections) {

			try {
				cn.close();
			} catch (javax.jms.JMSException e) {
				LOG.warn("Failed to close native connection, possible memory leak.",
				        new Object[] { LogVar.with("exception", e.getMessage()) });
				LOG.debugPrintf("Unable to close underlying session.", e);
			}
		}

		this.connections.clear();
	}

	final int getActiveDataCenterIndex() {
		return this.activeDataCenterIndex.get();
	}

	final AxonDataCenter getActiveDataCenter() throws javax.jms.JMSException {
		return this.connectionFactory.getAxonConfiguration().getDataCenters().get(this.activeDataCenterIndex.get());
	}

	// Must process the active data center.
	// if this can't connect to any datacenter, it's done and it should error
	// and roll back out
	private void initializeConnections() throws javax.jms.JMSException {

		// Once initialized, the whole body is skipped, so only the first successful call opens
		// native connections.
		if (!this.initialized.get()) {

			// Drops any leftovers, so the list holds only connections opened in this pass.
			clearConnections();

			NativeConnectionWrapper nativeConnectionWrapper = null;

			final AxonDataCenter activeDataCenter = getActiveDataCenter();

			for (final NativeConnectionFactoryWrapper factoryWrapper : activeDataCenter.getConnectionFactories()) {

				try {

					// With either credential missing or empty, the factory's default connect is
					// used instead.
					if (!StringUtils.isEmpty(this.userName) && !StringUtils.isEmpty(this.password)) {

						nativeConnectionWrapper = new NativeConnectionWrapper(activeDataCenter.getName(),
						        factoryWrapper.getName(), factoryWrapper.createConnection(this.userName, this.password));

					} else {

						nativeConnectionWrapper = new NativeConnectionWrapper(activeDataCenter.getName(),
						        factoryWrapper.getName(), factoryWrapper.createConnection());

					}

					// A native client id can only be set before the connection is used.
					if (!StringUtils.isEmpty(this.clientId)) {
						try {
							nativeConnectionWrapper.setClientID(this.clientId);
						} catch (final javax.jms.JMSException e) {
							nativeConnectionWrapper.close();
							throw e;
						}
					}

					this.connections.add(nativeConnectionWrapper);
					LOG.debugPrintf("maas.version.datacenter.server.connection.create",
					        LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
					        LogVar.with("datacenter", activeDataCenter.getName()),
					        LogVar.with("server", factoryWrapper.getName()), LogVar.with("connection", this));

				} catch (final javax.jms.JMSSecurityException e) {

					LOG.error("Unable to create connection due to security exception.",
					        new Object[] { LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
					                LogVar.with("datacenter", activeDataCenter.getName()),
					                LogVar.with("server", factoryWrapper.getName()), LogVar.with("connection", this),
					                LogVar.with("exception", e.getMessage()) });
					// The native connections already opened are closed before the refusal.
					clearConnections();
					throw e;

				} catch (final javax.jms.JMSException e) {

					LOG.warn("Connection Initialization - Unable to connection to underlying connection.",
					        new Object[] { LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
					                LogVar.with("datacenter", activeDataCenter.getName()),
					                LogVar.with("server", factoryWrapper.getName()), LogVar.with("connection", this),
					                LogVar.with("exception", e.getMessage()) });
					LOG.debugPrintf("Connection Initialization - Unable to connection to underlying connection.", e);

				}

			}

			if (this.connections.isEmpty()) {

				LOG.error("Unable to connect to any of the datacenter nodes.",
				        new Object[] { LogVar.with("version", getAxonConfiguration().getVersion()),
				                LogVar.with("datacenter", activeDataCenter.getName()),
				                LogVar.with("configuration", getAxonConfiguration().toString()) });
				throw new javax.jms.JMSException("Unable to connect to any of the datacenter nodes");

			}

			// Set before the notify below, so the refreshConnections that notify may trigger calls
			// initializeConnections and finds the body skipped instead of entering it again.
			this.initialized.set(true);

			// Fewer open connections than factories, such as 2 of 3, is a partial failure:
			// retryCount rises and, when the policy allows attempts, the open ones are probed and
			// the monitor started.
			if (this.connections.size() < activeDataCenter.getConnectionFactories().size()) {
				notify(NotificationType.PARTIAL_FAILURE);
			}

			// If the connection was already started, newly opened native connections are started
			// to match.
			if (this.started.get()) {

				for (final javax.jms.Connection cn : this.connections) {
					cn.start();
				}

			}

			initializeUnderlyingConnectionExceptionListeners();

			LOG.debugPrintf("maas.active.datacenter.connection.count", LogVar.with("datacenter", getActiveDataCenter()),
			        LogVar.with("connections", this.connections.size()));

		}

	}

	// javax.jms.Connection and javax.jms.QueueConnection methods
	@Override
	public final synchronized void close() throws javax.jms.JMSException {

		// Closing a closed connection does nothing, so its usage is demarked once.
		if (this.closed.get()) {
			return;
		}

		// The flags are set before teardown, so createSession refuses new sessions while the rest
		// of close runs.
		disableClientId();
		this.started.set(false);
		this.closed.set(true);

		// A session that fails to close is logged and the remaining sessions are still closed.
		for (AxonSession s : this.sessionMap.values()) {
			try {
				s.close();
			} catch (javax.jms.JMSException jmse) {
				LOG.warn("Failed to close the session.",
				        new Object[] { LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
				                LogVar.with("datacenter", getActiveDataCenter().getName()), LogVar.with("connection", this),
				                LogVar.with("session", s), LogVar.with("exception", jmse.getMessage())

				        });
				LOG.debugPrintf("Failed to close the session.", jmse);
			}
		}

		this.sessionMap.clear();

		// Native close failures are logged and do not stop the loop, so the monitor stop and the
		// usage demark below always run.
		for (NativeConnectionWrapper connection : this.connections) {

			try {

				connection.close();
				LOG.debugPrintf("maas.version.datacenter.server.connection.close",
				        LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
				        LogVar.with("datacenter", connection.getDataCenterName()),
				        LogVar.with("server", connection.getConnectionName()), LogVar.with("connection", this));

			} catch (final javax.jms.JMSException jmse) {

				LOG.warn("Failed to close the connection.",
				        new Object[] { LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
				                LogVar.with("datacenter", connection.getDataCenterName()),
				                LogVar.with("server", connection.getConnectionName()), LogVar.with("connection", this),
				                LogVar.with("exception", jmse.getMessage())

				        });
				LOG.debugPrintf("Failed to close the connection.", jmse);

			}
		}

		AxonConnectionMonitor.stopConnectionMonitor(this);

		this.connectionFactory.getAxonConfiguration().getUsage().demark(AxonUsageType.JMS_CONNECTION);
	}

	@Override
	public final javax.jms.ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
	        java.lang.String messageSelector, javax.jms.ServerSessionPool serverSessionPool, int maxMessages)
	        throws javax.jms.JMSException {
		return new AxonConnectionConsumer(this, destination, messageSelector, serverSessionPool, maxMessages);
	}

	@Override
	public javax.jms.ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName,
	        String messageSelector, javax.jms.ServerSessionPool serverSessionPool, int maxMessages) throws javax.jms.JMSException {
		return new AxonConnectionConsumer(this, topic, subscriptionName, messageSelector, serverSessionPool, maxMessages);
	}

	private synchronized void updateNextConnection() throws javax.jms.JMSException {

		this.connectionStartIndex.getAndIncrement();

		// Wraps at the active data center's factory count, not at the number of native connections
		// currently open.
		if (this.connectionStartIndex.get() >= getActiveDataCenter().getConnectionFactories().size()) {
			this.connectionStartIndex.set(0);
		}

	}

	protected int getConnectionStartIndex() {
		return this.connectionStartIndex.get();
	}

	@Override
	public final Session createSession(final boolean transacted, final int acknowledgeMode) throws javax.jms.JMSException {
		return createSession(transacted, acknowledgeMode, SessionType.SESSION);
	}

	final void removeSession(UUID sessionId) {

		if (this.sessionMap.containsKey(sessionId)) {
			this.sessionMap.remove(sessionId);
		}

	}

	@Override
	public final String getClientID() throws javax.jms.JMSException {
		return this.clientId;
	}

	// use this method only if you are absolute sure, what you're doing
	@Override
	public final void setClientID(final String clientID) throws javax.jms.JMSException {

		// The id is stored before it is passed on, so if one native connection refuses it, the
		// exception leaves this connection holding the new id with only some native connections
		// updated.
		if (this.clientIdSettable.get()) {

			this.clientId = clientID;

			for (NativeConnectionWrapper ncw : this.connections) {
				ncw.setClientID(clientID);
			}

		} else {
			throw new javax.jms.InvalidClientIDException(ERR_CLIENT_ID_LOCKED);
		}

	}

	@Override
	public final javax.jms.ExceptionListener getExceptionListener() throws javax.jms.JMSException {
		return this.exceptionListener;
	}

	// handle exceptions thrown by the underlying connection
	// disable setting the clientid when this is called
	@Override
	public final void setExceptionListener(final javax.jms.ExceptionListener exceptionListener) throws javax.jms.JMSException {
		((AxonExceptionListener) this.exceptionListener).setExceptionListener(exceptionListener);
		// The application's listener is kept inside the wrapping listener that the native
		// connections report to; setting it also locks the client id.
		disableClientId();
	}

	@Override
	public final javax.jms.ConnectionMetaData getMetaData() throws javax.jms.JMSException {
		return this.connectionMetaData;
	}

	private synchronized void initializeUnderlyingConnectionExceptionListeners() throws javax.jms.JMSException {

		if (!this.initializedExceptionListener.get()) {

			for (final javax.jms.Connection connection : this.connections) {
				connection.setExceptionListener(this.exceptionListener);
			}

			this.initializedExceptionListener.set(true);
		}

	}

	private void handlePartialState() throws javax.jms.JMSException {

		// With an attempt count of 0 or less, a partial failure is only counted, with no probing
		// and no monitor.
		if (this.connectionFactory.getAxonConfiguration().getConnectionPolicy().getConnectionAttemptCount() > 0) {

			refreshConnections();
			AxonConnectionMonitor.startConnectionMonitor(this);
		}

	}

	@Override
	public final synchronized void notify(final NotificationType type) throws javax.jms.JMSException {

		// Every notice counts, whatever its type; only a partial failure leads to handling.
		this.retryCount.incrementAndGet();
		LOG.debugPrintf("AxonConnection start(): ", new Object[] { LogVar.with("RETRY COUNT", this.retryCount.intValue()) });

		if (type == NotificationType.PARTIAL_FAILURE) {
			handlePartialState();
		}

	}

	@Override
	public final synchronized void start() throws javax.jms.JMSException {
		// Loops until some native connection runs or the attempts are used up, and sleeps the
		// policy's delay after every pass that does not throw, the final successful one included.
		boolean done = false;
		while (!done) {

			disableClientId();

			// Already started and initialized, the loop ends on this pass without touching the
			// native connections.
			if (this.started.get() && this.initialized.get()) {
				done = true;
			} else {

				boolean atLeastOneValid = false;
				for (final NativeConnectionWrapper wrapper : this.connections) {
					try {
						wrapper.start();

						// A wrapper counts only if it reports started after start(); one that
						// throws is logged and skipped.
						if (wrapper.isStarted()) {
							atLeastOneValid = true;
						}

						LOG.finerPrintf("maas.version.datacenter.server.connection.start",
						        LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
						        LogVar.with("datacenter", wrapper.getDataCenterName()),
						        LogVar.with("server", wrapper.getConnectionName()), LogVar.with("connection", this));
					} catch (final javax.jms.JMSException e) {
						LOG.warn("Unable to start underlying connection.",
						        new Object[] { LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
						                LogVar.with("datacenter", wrapper.getDataCenterName()),
						                LogVar.with("server", wrapper.getConnectionName()), LogVar.with("connection", this),
						                LogVar.with("exception", e.getMessage()) });
						LOG.debugPrintf("Unable to start underlying connection.", e);
					}
				}

				// With an attempt count of 3 and nothing starting, passes 1, 2 and 3 each notify,
				// taking retryCount to 3, and pass 3 then throws; with a count of 0 the first pass
				// throws with no notice.
				if (!atLeastOneValid && (this.retryCount.intValue() < this.connectionFactory.getAxonConfiguration()
				        .getConnectionPolicy().getConnectionAttemptCount())) {
					notify(NotificationType.PARTIAL_FAILURE);
				}

				// Loss notices from the exception listener count too, so the count may pass the
				// limit: when nothing started, the method throws, and resets it, once it has reached
				// or passed it.
				if (!atLeastOneValid && this.retryCount.intValue() >= this.connectionFactory.getAxonConfiguration()
				        .getConnectionPolicy().getConnectionAttemptCount()) {
					this.retryCount.set(0);
					throw new javax.jms.IllegalStateException("Unable to connect to any connection factories.");
				}

				// A single running native connection is enough to count as started, and starts the
				// count of attempts over.
				if (atLeastOneValid) {
					this.retryCount.set(0);
					this.started.set(true);
					done = true;
				}

			}
			try {
				// On interrupt the flag is restored and the loop carries on to its next pass.
				Thread.sleep(this.connectionFactory.getAxonConfiguration().getConnectionPolicy().getConnectionAttemptDelay());

			} catch (InterruptedException iex) {
				// The interrupt is kept for the caller.
				Thread.currentThread().interrupt();
			}

		}
	}

	@Override
	public final synchronized void stop() throws javax.jms.JMSException {

		disableClientId();

		// Any exception from a native stop is logged and the others are still stopped; started is
		// cleared in every case.
		for (final NativeConnectionWrapper wrapper : this.connections) {

			try {

				wrapper.stop();

				LOG.finerPrintf("maas.version.datacenter.server.connection.stop",
				        LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
				        LogVar.with("datacenter", wrapper.getDataCenterName()),
				        LogVar.with("server", wrapper.getConnectionName()), LogVar.with("connection", this));

			} catch (final Exception e) {

				LOG.warn("Unable to stop native connection.",
				        new Object[] { LogVar.with("version", this.connectionFactory.getAxonConfiguration().getVersion()),
				                LogVar.with("datacenter", wrapper.getDataCenterName()),
				                LogVar.with("server", wrapper.getConnectionName()), LogVar.with("connection", this),
				                LogVar.with("exception", e.getMessage()) });
				LOG.debugPrintf("Unable to stop native connection.", e);

			}

		}

		this.started.set(false);

	}

	public final boolean isClosed() {
		return this.closed.get();
	}

	public final boolean isStarted() {
		return this.started.get();
	}

	public final boolean isStopped() {
		return !this.started.get();
	}

	String getUserName() {
		return this.userName;
	}

	String getPassword() {
		return this.password;
	}

	int getTotalConnections() {
		return this.connections.size();
	}

	int getTotalSessions() {
		return this.sessionMap.size();
	}


	/**
	 * Sessions are reinitialized in map order; the first one that throws stops the rest and passes
	 * the exception out.
	 */
	void reInit() throws javax.jms.JMSException {

		for (AxonSession session : this.sessionMap.values()) {
			session.reInit();
		}

	}

	/**
	 * Probes each native connection by opening a client-acknowledge session on it; a connection
	 * that cannot open one is closed and removed from the list.
	 */
	synchronized void refreshConnections() throws javax.jms.JMSException {
		NativeConnectionWrapper ncw = null;
		if (!this.connections.isEmpty()) {
			// Removing from the list inside this indexed loop shifts the remaining entries down,
			// so the index steps back to probe the entry that took the removed one's place.
			for (int index = 0; index < this.connections.size(); index++) {
				ncw = connections.get(index);
				Session session = null;

				try {

					session = ncw.createSession(false, Session.CLIENT_ACKNOWLEDGE);

				} catch (JMSException e) {

					// The log arguments read the configuration and may throw, so logging is
					// wrapped and cannot keep the failed connection from being closed and removed.
					try {
						LOG.warn("Failed to stop/start connection.",
						        new Object[] { LogVar.with("version", getAxonConfiguration().getVersion()),
						                LogVar.with("datacenter", getActiveDataCenter().getName()),
						                LogVar.with("server", ncw.getConnectionName()), LogVar.with("connection", this),
						                LogVar.with("exception", e.getMessage()) });
						LOG.debugPrintf("Failed to stop/start connection.", e);
					} catch (JMSException jmse) {
						LOG.debugPrintf("Failed to log.", jmse);
					}
					try {
						ncw.close();
					} catch (JMSException e1) {
						LOG.warn("Unable to close connection.", new Object[] { e1.getMessage() });
						LOG.debugPrintf("Unable to close connection.", e1);
					}
					this.connections.remove(ncw);
					// With [a, b, c] and b failing at index 1, index drops to 0 and the loop's
					// step brings it back to 1, which now holds c.
					index--;

				} finally {

					// The probe session is closed whether or not the probe failed; a failed close
					// is only logged.
					try {
						if (session != null) {
							session.close();
						}
					} catch (Exception ex) {
						LOG.debugPrintf("Failed to close the session.", ex);
					}
				}
			}

		}

		// While the initialized flag is set, this call returns without opening anything, so a
		// refresh only removes dead connections.
		initializeConnections();

	}

	/**
	 * Hands out the live counter, so any change a caller makes affects start's limit check.
	 */
	AtomicInteger getRetryCount() {
		return this.retryCount;
	}

	UUID getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return this.id.toString();
	}

	AxonConnectionMonitor getConnectionMonitor() {
		return this.connectionMonitor;
	}

	void setConnectionMonitor(AxonConnectionMonitor connectionMonitor) {
		this.connectionMonitor = connectionMonitor;
	}


	// Java EE version of javax.jms.Connection and javax.jms.QueueConnection
	// methods

	@Override
	public javax.jms.Session createSession(int sessionMode) throws javax.jms.JMSException {
		// Always non-transacted; the given mode is used as the acknowledge mode.
		return createSession(false, sessionMode);
	}

	@Override
	public javax.jms.Session createSession() throws javax.jms.JMSException {
		return createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
	}

	@Override
	public javax.jms.ConnectionConsumer createSharedConnectionConsumer(javax.jms.Topic topic, String subscriptionName,
	        String messageSelector, javax.jms.ServerSessionPool sessionPool, int maxMessages) throws javax.jms.JMSException {
		return null;
	}


	@Override
	public javax.jms.ConnectionConsumer createSharedDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName,
	        String messageSelector, javax.jms.ServerSessionPool sessionPool, int maxMessages) throws javax.jms.JMSException {
		return null;
	}



	// helpers

	final javax.jms.Session createSession(final boolean transacted, final int acknowledgeMode, SessionType sessionType)
	        throws javax.jms.JMSException {

		// Builds a session of the requested type on the current start index, then moves the index
		// on, so the next session starts one factory further along.
		LOG.debugPrintf("Create Session.");

		if (!this.closed.get()) {

			// A no-op once the native connections report to this connection's listener; making a
			// session also locks the client id.
			initializeUnderlyingConnectionExceptionListeners();
			disableClientId();

			AxonSession s = null;

			switch (sessionType) {
			case SESSION:
				s = new AxonSession(this, transacted, acknowledgeMode, getConnectionStartIndex());
				break;
			case QUEUESESSION:
				s = new AxonQueueSession(this, transacted, acknowledgeMode, getConnectionStartIndex());
				break;
			case TOPICSESSION:
				s = new AxonTopicSession(this, transacted, acknowledgeMode, getConnectionStartIndex());
				break;

			default:
				s = new AxonSession(this, transacted, acknowledgeMode, getConnectionStartIndex());
			}

			// The index advances even when the session below is refused.
			updateNextConnection();

			// Only valid sessions are registered, so close() and reInit() never see a failed
			// session; a refused session frees the usage place its constructor marked.
			try {
				s.init();
				if (!s.isValid()) {
					throw new javax.jms.IllegalStateException("Unable to create a session on any connection.");
				}
			} catch (javax.jms.JMSException | RuntimeException e) {
				getAxonConfiguration().getUsage().demark(AxonUsageType.JMS_SESSION);
				throw e;
			}

			this.sessionMap.put(s.getId(), s);

			return s;

		} else {
			// A closed connection refuses every new session.
			throw new javax.jms.IllegalStateException(ERR_CONNECTION_CLOSED);
		}

	}

	/**
	 * Chooses which session class createSession builds.
	 */
	protected enum SessionType {
		SESSION, QUEUESESSION, TOPICSESSION
	}

}
