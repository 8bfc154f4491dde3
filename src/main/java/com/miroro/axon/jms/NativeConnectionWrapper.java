/*
 * Wraps one native JMS connection, tagged with the names of its data center and connection, and
 * passes every Connection call straight through to it. Besides delegating it records two flags,
 * started and closed, that other code reads without calling the native connection.
 * NativeSessionWrapper checks isClosed here to decide whether a session on this connection is
 * still valid. The flags are atomic, so any thread can read them.
 */
package com.miroro.axon.jms;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * One native connection to a node of a data center. It hands each call on to the native
 * connection and keeps the node's names and whether it was started or closed.
 */
final class NativeConnectionWrapper implements Connection {

	private final String dataCenterName;

	private final String connectionName;

	private final Connection connection;

	/**
	 * Set only after the native start returns, so a start that throws leaves it false. It is
	 * cleared by stop and by close.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Only ever set, never cleared: once close is called the wrapper stays closed, and the session
	 * wrappers on it report themselves invalid.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	NativeConnectionWrapper(final String dataCenterName, final String connectionName, final Connection connection) {
		this.dataCenterName = dataCenterName;
		this.connectionName = connectionName;
		this.connection = connection;
	}

	String getDataCenterName() {
		return this.dataCenterName;
	}

	String getConnectionName() {
		return this.connectionName;
	}

	boolean isStarted() {
		return this.started.get();
	}

	boolean isClosed() {
		return this.closed.get();
	}

	@Override
	public Session createSession(final boolean transacted, final int acknowledgeMode) throws JMSException {
		return this.connection.createSession(transacted, acknowledgeMode);
	}

	@Override
	public Session createSession(final int sessionMode) throws JMSException {
		return this.connection.createSession(sessionMode);
	}

	@Override
	public Session createSession() throws JMSException {
		return this.connection.createSession();
	}

	@Override
	public String getClientID() throws JMSException {
		return this.connection.getClientID();
	}

	@Override
	public void setClientID(final String clientID) throws JMSException {
		this.connection.setClientID(clientID);
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		return this.connection.getMetaData();
	}

	@Override
	public ExceptionListener getExceptionListener() throws JMSException {
		return this.connection.getExceptionListener();
	}

	@Override
	public void setExceptionListener(final ExceptionListener listener) throws JMSException {
		this.connection.setExceptionListener(listener);
	}

	@Override
	public void start() throws JMSException {
		this.connection.start();
		// Set after the native call so that a failing start does not mark the connection started.
		this.started.set(true);
	}

	@Override
	public void stop() throws JMSException {
		this.connection.stop();
		// Cleared only when the native stop succeeds; if stop throws, the flag keeps its old
		// value.
		this.started.set(false);
	}

	@Override
	public void close() throws JMSException {
		// Both flags change before the native close. Even if that close throws, the wrapper
		// reports closed and not started, and its sessions turn invalid.
		this.started.set(false);
		this.closed.set(true);
		this.connection.close();
	}

	@Override
	public ConnectionConsumer createConnectionConsumer(final Destination destination, final String messageSelector,
			final ServerSessionPool sessionPool, final int maxMessages) throws JMSException {
		// Connection consumers come back exactly as the native connection makes them, with no
		// wrapper around them.
		return this.connection.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages);
	}

	@Override
	public ConnectionConsumer createSharedConnectionConsumer(final Topic topic, final String subscriptionName,
			final String messageSelector, final ServerSessionPool sessionPool, final int maxMessages) throws JMSException {
		return this.connection.createSharedConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool,
				maxMessages);
	}

	@Override
	public ConnectionConsumer createDurableConnectionConsumer(final Topic topic, final String subscriptionName,
			final String messageSelector, final ServerSessionPool sessionPool, final int maxMessages) throws JMSException {
		return this.connection.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool,
				maxMessages);
	}

	@Override
	public ConnectionConsumer createSharedDurableConnectionConsumer(final Topic topic, final String subscriptionName,
			final String messageSelector, final ServerSessionPool sessionPool, final int maxMessages) throws JMSException {
		return this.connection.createSharedDurableConnectionConsumer(topic, subscriptionName, messageSelector,
				sessionPool, maxMessages);
	}

	@Override
	public String toString() {
		// Gives the form dataCenter/connection, which NativeSessionWrapper extends with its
		// session id.
		return this.dataCenterName + "/" + this.connectionName;
	}
}
