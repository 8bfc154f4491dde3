package com.miroro.axon.jms;

import static com.miroro.platform.logmon.LogVar.with;

import com.miroro.axon.loadbalancer.AxonLoadBalancer;
import com.miroro.axon.loadbalancer.AxonLoadBalancerType;
import com.miroro.platform.logmon.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The base implementation of the IAxonSessionContext - intended to hold the common logic between both transactional and non-transactional sessions.
 */
abstract class AbstractAxonSessionContext implements IAxonSessionContext {
	private static final Logger LOG = Logger.Factory.getLogger();
	private final AxonLoadBalancer loadBalancer;
	private final AxonSession session;
	
	/**
	 * Each registered native session maps to the messages held for it; the key set also serves as
	 * the list of known sessions.
	 */
	private final Map<NativeSessionWrapper, List<Message>> transactionalState = new ConcurrentHashMap<NativeSessionWrapper, List<Message>>();
	private final AtomicBoolean transactionInProgress = new AtomicBoolean(false);
	
	private final AtomicBoolean valid = new AtomicBoolean(true);
	private final AtomicBoolean closed = new AtomicBoolean(false);
	
	/**
	 * Read once from the connection policy when the context is built, so later policy changes do
	 * not reach this context.
	 */
	private final AxonLoadBalancerType loadBalancerType;
	
	// indicates the consumers are reading from the transacted session - producers ignore this.
	private final AtomicBoolean transactedLock = new AtomicBoolean(false);
	// indicates the consumers are reading from any primary instance
	private final AtomicBoolean firstAvailableLock = new AtomicBoolean(false);
	

	/**
	 * Constructs a new instance.
	 * @param session - the parent {@link com.miroro.axon.jms.AxonSession} that instantiated this object
	 * @param loadBalancer - the load balancer used by both producers and consumers
	 * @param loadBalancerStartIndex - the initial state of the balancer
	 * @throws JMSException - if there are JMS errors
	 */
	AbstractAxonSessionContext(final AxonSession session, final AxonLoadBalancer loadBalancer, final int loadBalancerStartIndex) throws JMSException {
		this.session = session;
		this.loadBalancer = loadBalancer;
		// The start index is applied to the shared balancer before the context is used for
		// anything.
		this.loadBalancer.setStartIndex(loadBalancerStartIndex);
		this.loadBalancerType = session.getAxonConfiguration().getConnectionPolicy().getLoadBalancerType();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#registerSession(com.miroro.axon.jms.NativeSessionWrapper)
	 */
	@Override
	public synchronized void registerSession(final NativeSessionWrapper nativeSession) throws JMSException {
		// Registering the same wrapper twice keeps its existing message list instead of replacing
		// it.
		if (!transactionalState.containsKey(nativeSession)) {
			transactionalState.put(nativeSession, new ArrayList<Message>());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#registerMessage(com.miroro.axon.jms.NativeSessionWrapper, javax.jms.Message)
	 */
	@Override
	public synchronized void registerMessage(final NativeSessionWrapper nativeSession, final Message message) throws JMSException {
		// Registers the session first, so the get below never returns null.
		registerSession(nativeSession);
		transactionalState.get(nativeSession).add(message);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#unregisterSession(com.miroro.axon.jms.NativeSessionWrapper)
	 */
	@Override
	public synchronized void unregisterSession(final NativeSessionWrapper wrapper) {
		this.transactionalState.remove(wrapper);
	}
	
	/**
	 * Set the closed flag.
	 *
	 * @param closed The value to set.
	 */
	void setClosed(boolean closed) {
		this.closed.set(closed);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return this.closed.get();
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#hasValidNativeSession()
	 */
	@Override
	public boolean hasValidNativeSession() {
		// perform a simple check for any valid native sessions -- not finding one means this context is invalid 
		boolean oneValid = false;
		// Returns false when no session is registered, and an empty context then reports isValid
		// as false.
		for (final NativeSessionWrapper wrapper : this.transactionalState.keySet()) {
			if (wrapper.isValid()) {
				oneValid = true;
				break;
			}
		}
		return oneValid;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#isValid()
	 */
	@Override
	public boolean isValid() {
		return this.valid.get() && !this.closed.get() && hasValidNativeSession();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#invalidate()
	 */
	@Override
	public void invalidate() throws JMSException {
		// Closes first, so the native sessions are released even though valid is only cleared
		// afterwards.
		this.close();
		this.valid.set(false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#getActiveSessions()
	 */
	@Override
	public synchronized List<NativeSessionWrapper> getActiveSessions() {
		// Works on a copy of the keys, so removing an entry from the returned list does not
		// unregister the session.
		final List<NativeSessionWrapper> list = new ArrayList<NativeSessionWrapper>(this.transactionalState.keySet());
		final Iterator<NativeSessionWrapper> itr = list.iterator();
		// cycle though both active and inactive sessions - if we find the native session to be invalid, remove it from the list only

		while(itr.hasNext()) {
			final NativeSessionWrapper next = itr.next();
			try {
				// Used as a liveness probe; only a JMSException from it leads to the cleanup
				// branch below.
				next.getTransacted(); // simply perform this crude check as the first step - it'll throw an exception if the underlying JMS Session is invalid
				if (!next.isValid() || next.isClosed()) {
					// Removed from the result only; an invalid or closed wrapper that did not
					// throw stays registered.
					itr.remove();
				}
			} catch (JMSException e) { // we found an invalid native session
				// While consumers hold the transacted lock, a failed session stays registered and
				// keeps its messages; it is only left out of this result.
				if (!this.transactedLock.get()) {
					// Only the transactional context backs up the failed session's held messages
					// before the entry is dropped.
					if (this instanceof AxonTransactionalContext) {
						// back up the messages held for this session
						List<Message> messages = this.transactionalState.get(next);
						
						((AxonTransactionalContext)this).backupStates(messages);
					}
					
					itr.remove(); // remove from list - just for this session
					
					// remove from state manager
					this.transactionalState.remove(next);
				}
				try {
					LOG.warn("While retriving active sessions, a session was in an invalid state.", 
							new Object[] { with("version", this.session.getAxonConfiguration().getVersion()), with("datacenter", next.getNativeConnectionWrapper().getDataCenterName()), 
									with("server", next.getNativeConnectionWrapper().getConnectionName()), with("connection", this.session.getAxonConnection()), 
									with("session", this.session), with("exception", e.getMessage()) } );
					
					LOG.debugPrintf("While retriving active sessions, a session was in an invalid state.", new Object[] { e });
				} catch (JMSException jmse) {
					// eat it
					LOG.debugPrintf("Failed to log.", new Object[] { jmse });
				}
			}
		}
		
		// Read-only view of a fresh copy; callers cannot change the context through it.
		return Collections.unmodifiableList(list);
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#getNextSession()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<NativeSessionWrapper> getNextSession() {
		// The balancer chooses from sessions that passed the probe, which may remove failed ones
		// from the state map as a side effect.
		return (List<NativeSessionWrapper>) loadBalancer.balance(getActiveSessions());
	}

	/**
	 * Returns the transactionInProgress flag.
	 *
	 * @return true if a transaction is in progress, false otherwise
	 */
	boolean getTransactionInProgress() {
		return transactionInProgress.get();
	}

	/**
	 * Set the transactionInProgress flag.  Should only be used in constructors or transaction methods (rollback, commit).
	 *
	 * @param value The value to set (true if a transaction is in progress, false otherwise).
	 */
	void setTransactionInProgress(final boolean value) {
		transactionInProgress.set(value);
	}

	/**
	 * Returns the registered native sessions.
	 *
	 * @return the keys of the transactional state
	 */
	Collection<NativeSessionWrapper> getKeys() {
		return transactionalState.keySet();
	}

	/**
	 * Clears the messages held for every registered native session.
	 */
	void clearState() {
		// Empties each list but keeps the session keys registered; clearAllState drops the keys
		// too.
		for (final List<Message> list : transactionalState.values()) {
			list.clear();
		}
	}

	/**
	 * Removes every registered native session.
	 */
	void clearAllState() {
		transactionalState.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#close()
	 */
	@Override
	public void close() throws JMSException {
		// Held messages are dropped before closing, so messages pending in a transaction are not
		// backed up.
		this.clearState();
		for (final NativeSessionWrapper wrapper : this.getKeys()) {
			// A close failure on one wrapper is logged and does not stop the rest from being
			// closed.
			try {
				wrapper.close();
				LOG.debugPrintf("maas.version.datacenter.server.connection.session.close",
						new Object[] { with("version", this.session.getAxonConfiguration().getVersion()), with("datacenter", wrapper.getNativeConnectionWrapper().getDataCenterName()), 
							with("server", wrapper.getNativeConnectionWrapper().getConnectionName()), with("connection", this.session.getAxonConnection()), with("session", this.session) });
			} catch (JMSException e) {
				LOG.warn("Unable to close underlying session.", new Object[] { with("version", this.session.getAxonConfiguration().getVersion()), 
						with("datacenter", wrapper.getNativeConnectionWrapper().getDataCenterName()), 
						with("server", wrapper.getNativeConnectionWrapper().getConnectionName()), with("connection", this.session.getAxonConnection()), 
						with("session", this.session), with("exception", e.getMessage()) });
				LOG.debugPrintf("Unable to close underlying session.", new Object[] { e });
			}
		}
		// Unregisters every wrapper, including ones that failed to close.
		this.clearAllState();
	}
	
	/**
	 * Returns the loadBalancer.
	 *
	 * @return the loadBalancer
	 */
	public AxonLoadBalancer getLoadBalancer() {
		return loadBalancer;
	}

	public AxonSession getSession() {
		return session;
	}

	/**
	 * Returns the loadBalancerType.
	 *
	 * @return the loadBalancerType
	 * @see com.miroro.axon.loadbalancer.AxonLoadBalancerType
	 */
	protected AxonLoadBalancerType getLoadBalancerType() {
		return loadBalancerType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#getTransactedLock()
	 */
	@Override
	public boolean getTransactedLock() {
		return transactedLock.get();
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#setTransactedLock(boolean)
	 */
	@Override
	public void setTransactedLock(final boolean value) {
		transactedLock.set(value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#getFirstAvailableLock()
	 */
	@Override
	public boolean getFirstAvailableLock() {
		return firstAvailableLock.get();
	}

	/*
	 * (non-Javadoc)
	 * @see com.miroro.axon.jms.IAxonSessionContext#setFirstAvailableLock(boolean)
	 */
	@Override
	public void setFirstAvailableLock(final boolean value) {
		firstAvailableLock.set(value);
	}

	/**
	 * Returns the transactionalState.
	 *
	 * @return the transactionalState
	 */
	Map<NativeSessionWrapper, List<Message>> getTransactionalState() {
		return transactionalState;
	}
}
