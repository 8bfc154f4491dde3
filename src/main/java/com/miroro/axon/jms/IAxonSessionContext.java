package com.miroro.axon.jms;

import com.miroro.axon.IValidatable;

import java.util.List;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * {@link AxonSession} context abstraction
 */
interface IAxonSessionContext extends IValidatable {

    /**
     * Register the native session to {@link AxonSession}
     * 
     * @param session
     *            the {@link NativeSessionWrapper}
     * @throws JMSException
     *             if errors occur
     */
    void registerSession(final NativeSessionWrapper session) throws JMSException;

    /**
     * Register the message to native session
     * 
     * @param session
     *            the {@link NativeSessionWrapper}
     * @param message
     *            the {@link Message}
     * @throws JMSException
     *             if errors occur
     */
    void registerMessage(final NativeSessionWrapper session, final Message message)
            throws JMSException;

    /**
     * Unregister native session from {@link AxonSession}
     * 
     * @param session
     *            the {@link NativeSessionWrapper}
     */
    void unregisterSession(final NativeSessionWrapper session);

    /**
     * Commit the session
     */
    void commit() throws JMSException;

    /**
     * Roll back the session
     */
    void rollback() throws JMSException;

    /**
     * Close the context
     * 
     * @throws JMSException
     *             if errors occur
     */
    void close() throws JMSException;

    /**
     * @return true if context is closed
     */
    boolean isClosed();

    /**
     * @return true if valid native session exists
     */
    boolean hasValidNativeSession();

    /**
     * @return list of active {@link NativeSessionWrapper}s
     */
    List<NativeSessionWrapper> getActiveSessions();

    /**
     * @return the next {@link NativeSessionWrapper}
     */
    List<NativeSessionWrapper> getNextSession() throws JMSException;

    /**
     * Reset the load balancer on behalf of the <code>requestingObjectId</code>
     * 
     * @param requestingObjectId
     *            requesting object ID
     */
    void resetLoadBalancer(final UUID requestingObjectId);

    /**
     * Lock other object for this balancer
     */
    void lockBalancer();

    /**
     * Set while a transaction has bound to a native session; cleared when the transaction ends.
     */
    boolean getTransactedLock();

    /**
     * Implementations clear this on commit or rollback so a new transaction may pick any session.
     */
    void setTransactedLock(boolean isLock);

    /**
     * Lock state for binding to the first available session, kept alongside the transacted lock.
     */
    boolean getFirstAvailableLock();

    /**
     * Cleared together with the transacted lock when the context resets.
     */
    void setFirstAvailableLock(boolean isLock);

    /**
     * @return the current native session, which is tracking
     */
    NativeSessionWrapper getCurrentSession();

}
