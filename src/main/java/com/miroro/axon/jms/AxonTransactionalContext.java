package com.miroro.axon.jms;

import static com.miroro.platform.logmon.LogVar.with;

import com.miroro.axon.loadbalancer.AxonLoadBalancerFactory;
import com.miroro.axon.loadbalancer.AxonLoadBalancerType;
import com.miroro.platform.logmon.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * While a single session can be threaded, the caution with threading should be made known that the
 * session itself should be use by itself. Also, within a cluster group, it should be noted that the
 * more cluster you are using the more connection you have. This means the transaction is
 * "Best Effort XA". Also rolling back may cause a hang. So it is best to driven by the consumer!
 */
final class AxonTransactionalContext extends AbstractAxonSessionContext {

    private static final Logger LOG = Logger.Factory.getLogger();

    // used by the session context to keep the state of the session
    private AtomicBoolean locked = new AtomicBoolean(false);

    private List<Message> backupStates = new LinkedList<Message>();

    private AtomicBoolean rollbackOnly = new AtomicBoolean(false);

    /**
     * Create an {@link AxonTransactionalContext}
     * 
     * @param session
     *            the {@link AxonSession}
     * @param connectionStartIndex
     *            the connection start index
     * @throws JMSException
     *             if errors occur
     */
    AxonTransactionalContext(final AxonSession session, final int connectionStartIndex)
            throws JMSException {
        // A sticky balancer keeps every message of one transaction on the same native session, so
        // one commit covers them.
        super(session, AxonLoadBalancerFactory.getLoadBalancer(AxonLoadBalancerType.STICKY,
                Boolean.FALSE), connectionStartIndex);

        // Both locks start released; they are set while a transaction binds to a session and
        // cleared again by resetStatus().
        setTransactedLock(false);
        setFirstAvailableLock(false);
    }

    /**
     * {@inheritDoc}
     * 
     * In the case of transactional context, this will support best effort; backed up messages are
     * resent through the native session before it is committed again
     */
    @Override
    public synchronized void commit() throws JMSException {
        // Guards against a commit or rollback that re-enters while another is running; the second
        // call fails rather than waits.
        if (!getTransactionInProgress()) {
            setTransactionInProgress(true);
            try {

                // Once a connection failure has re-initialised the session under a lock, the
                // transaction can only roll back.
                validateRollbackOnly();

                List<NativeSessionWrapper> nss = getNextSessionForCommitOrRollback();
                for (NativeSessionWrapper s : nss) {
                    try {
                        // Committing first flushes what this native session already holds before
                        // any backed-up messages are replayed through it.
                        s.commit();

                        // Replaying needs a producer; with no producer registered the backup stays
                        // full and the check after the loop fails the commit.
                        if (!getBackupStates().isEmpty()
                                && !getSession().getMessageProducers().isEmpty()) {
                            try {
                                AxonMessageProducer amp =
                                        getSession().getMessageProducers()
                                                .entrySet().iterator().next().getValue();
                                // Any registered producer serves, since it only resends through
                                // the given native session.
                                amp.resendMessages(getBackupStates(), s);

                                // A second commit makes the replayed messages part of the
                                // transaction just committed.
                                s.commit();

                                LOG.debugPrintf("Sent messages with", with("version", getSession()
                                        .getAxonConfiguration().getVersion()), with("datacenter", s
                                        .getNativeConnectionWrapper().getDataCenterName()), with(
                                        "server", s.getNativeConnectionWrapper()
                                                .getConnectionName()), with("connection",
                                        getSession().getAxonConnection()), with("session", s));

                                // Clearing only on success lets the later check detect backups
                                // that were never delivered.
                                clearBackupStates();
                            } catch (Exception e) {
                                LOG.warn("Failed to resend messages", with("version", getSession()
                                        .getAxonConfiguration().getVersion()), with("datacenter", s
                                        .getNativeConnectionWrapper().getDataCenterName()), with(
                                        "server", s.getNativeConnectionWrapper()
                                                .getConnectionName()), with("connection",
                                        getSession().getAxonConnection()), with("session", s),
                                        with("exception", e.getMessage()));

                                LOG.debugPrintf("Failed to resend messages", e);
                                // What was resent is rolled back, so it does not go out with the
                                // next transaction; the backup still fails the commit below.
                                s.rollback();
                            }
                        }

                        LOG.debugPrintf("maas.version.datacenter.server.connection.session.commit",
                                with("version", getSession().getAxonConfiguration().getVersion()),
                                with("datacenter", s.getNativeConnectionWrapper()
                                        .getDataCenterName()), with("server", s
                                        .getNativeConnectionWrapper().getConnectionName()), with(
                                        "connection", getSession().getAxonConnection()), with(
                                        "session", getSession()));
                    } catch (JMSException jmse) {

                        LOG.error("Unable to commit to native session.", with("version",
                                getSession().getAxonConfiguration().getVersion()), with(
                                "datacenter", s.getNativeConnectionWrapper().getDataCenterName()),
                                with("server", s.getNativeConnectionWrapper().getConnectionName()),
                                with("connection", getSession().getAxonConnection()), with(
                                        "session", getSession()), with("exception", jmse.toString()));

                        try {
                            // Roll back the failed native session so it is not left with half a
                            // transaction before the error goes up.
                            s.rollback();
                        } catch (JMSException jmser) {
                            LOG.error("Unable to rollback a native session.", with("exception",
                                    jmser));
                        }

                        throw new AxonJMSTransactionRolledBackException("Unable to commit "
                                + jmse.toString(), jmse);
                    }
                }

                // Success needs at least one session and an empty backup; otherwise some messages
                // went undelivered and the commit is reported as rolled back.
                if (getBackupStates().isEmpty() && !nss.isEmpty()) {
                    // all sessions are commited
                } else {
                    throw new JMSException(
                            "Failed to commit through recovered native sessions, total session messages backup:"
                                    + getBackupStates().size());
                }

            } catch (JMSException ex) {
                throw new AxonJMSTransactionRolledBackException("Unable to commit "
                        + ex.toString(), ex);
            } finally {

                // A sticky balancer resets to its pinned session; other types reset across the
                // current number of active sessions.
                if (getLoadBalancerType() == AxonLoadBalancerType.STICKY) {
                    getLoadBalancer().reset();
                } else {
                    getLoadBalancer().reset(getActiveSessions().size());
                }

                // Runs on every path so a failed commit still releases locks, backups and the
                // in-progress flag.
                resetStatus();
            }
        } else {
            throw new AxonJMSTransactionRolledBackException(
                    "Unable to commit, there is a transaction in progress.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void rollback() throws JMSException {
        if (!getTransactionInProgress()) {
            setTransactionInProgress(true);
            try {
                for (NativeSessionWrapper s : getNextSessionForCommitOrRollback()) {
                    try {
                        // The first native rollback failure stops the loop; remaining sessions are
                        // not rolled back.
                        s.rollback();
                        LOG.debugPrintf(
                                "maas.version.datacenter.server.connection.session.rollback",
                                with("version", getSession().getAxonConfiguration().getVersion()),
                                with("datacenter", s.getNativeConnectionWrapper()
                                        .getDataCenterName()), with("server", s
                                        .getNativeConnectionWrapper().getConnectionName()), with(
                                        "connection", getSession().getAxonConnection()), with(
                                        "session", getSession()));

                    } catch (JMSException jmse) {
                        LOG.warn("Unable to roll back a native session, due to underlying state.",
                                with("version", getSession().getAxonConfiguration().getVersion()),
                                with("datacenter", s.getNativeConnectionWrapper()
                                        .getDataCenterName()), with("server", s
                                        .getNativeConnectionWrapper().getConnectionName()), with(
                                        "connection", getSession().getAxonConnection()), with(
                                        "session", getSession()), with("exception",
                                        jmse.getMessage()));
                        LOG.debugPrintf("Unable to roll back a native session, due to underlying state.",
                                jmse);

                        throw new AxonJMSTransactionRolledBackException("Unable to rollback "
                                + jmse.toString(), jmse);
                    }
                }
            } catch (Exception ex) {
                throw new AxonJMSTransactionRolledBackException("Unable to rollback "
                        + ex.toString(), ex);
            } finally {

                // before commit on any session msgs can be send any of the active sessions
                getLoadBalancer().reset(getActiveSessions().size());

                // State is cleared even when rollback failed so the next transaction starts fresh.
                resetStatus();
            }
        } else {
            throw new AxonJMSTransactionRolledBackException(
                    "Unable to rollback, there is a transaction in progress.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() throws JMSException {
        try {
            // An open transaction is rolled back before closing; if one is already in progress the
            // rollback is skipped to avoid its error.
            if (!getTransactionInProgress()) {
                rollback();
            }
            super.close();
        } finally {
            // The context is marked closed even if rollback or the parent close throws.
            setClosed(true);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public List<NativeSessionWrapper> getNextSession() {
        List<NativeSessionWrapper> out = super.getNextSession();

        // Note we are not chaning the load balancer, any messages within a session will then be
        // bound to the session (with a multiple fallback)
        if (out.isEmpty() && !locked.get()) {

            try {
                // this is a ugly but workaround
                super.clearAllState();

                reinitSessions();

                // If rebuilding fails, the error is only logged and the empty list is returned.
                out = super.getNextSession();
            } catch (JMSException e) {

                try {
                    LOG.error("Unable to process reconnect", with("version", getSession()
                            .getAxonConfiguration().getVersion()), with("datacenter", getSession()
                            .getAxonConnection().getActiveDataCenter().getName()), with(
                            "connection", getSession().getAxonConnection()), with("session",
                            getSession()), with("exception", e));
                } catch (JMSException jmse) {
                    LOG.debugPrintf("Failed to log.", jmse);
                }
            }
        } else if (out.isEmpty() && locked.get()) {
            // A locked transaction cannot move to another session, so an empty list here is fatal.
            throw new IllegalStateException("Unable to bind to a connection");
        }

        return out;
    }

    /**
     * Get the sessions to commit or roll back
     * 
     * @throws JMSException
     *             if no session is available
     */
    private List<NativeSessionWrapper> getNextSessionForCommitOrRollback() throws JMSException {
        // Uses the parent lookup to skip the reconnect done by getNextSession().
        List<NativeSessionWrapper> out = super.getNextSession();

        if (out.isEmpty()) {
            throw new JMSException("Failed to commit/rollback when no available sessions");
        }

        return out;
    }

    /**
     * Re-init all sessions when they are all dead
     * 
     * @throws JMSException
     *             if errors occur
     */
    private void reinitSessions() throws JMSException {
        try {
            getSession().init();
        } catch (JMSException je) {
            LOG.error("Unable to create a valid session", with("version", getSession()
                    .getAxonConfiguration().getVersion()), with("datacenter", getSession()
                    .getAxonConnection().getActiveDataCenter().getName()), with("connection",
                    getSession().getAxonConnection()), with("session", getSession()), with(
                    "exception", je));
            throw je;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Note this is threaded, so don't synchronize
     */
    @Override
    public void resetLoadBalancer(final UUID requestingObjectId) {

        // while the reset may fail underline, the balancer needs to be reset
        // no thread contension, the reset() of the balancer is threaded.
        if (!locked.get() && !getSession().hasOtherRegisteredMessageConsumer(requestingObjectId)) {
            getLoadBalancer().reset(getActiveSessions().size());
        }
    }

    @Override
    public void lockBalancer() {
        this.locked.set(true);
    }

    @Override
    public NativeSessionWrapper getCurrentSession() {
        // Throws if no session can be found, since get(0) is called on the list as returned.
        return getNextSession().get(0);
    }

    /**
     * Back up messages for resending on commit
     * 
     * @param messages
     *            the messages to back up
     */
    void backupStates(final List<Message> messages) {
        backupStates.addAll(messages);
    }

    /**
     * Collects every message registered per native session so they can be replayed on commit.
     */
    void backupStates() {
        for (List<Message> messages : this.getTransactionalState().values()) {
            backupStates.addAll(messages);
        }
    }

    List<Message> getBackupStates() {
        return backupStates;
    }

    void clearBackupStates() {
        backupStates.clear();
    }

    void setRollbackOnly() {
        // Only a locked transaction becomes rollback-only; before locking, the session can still
        // be switched freely.
        if (locked.get()) {
            rollbackOnly.set(true);
        }
    }

    private void validateRollbackOnly() throws JMSException {
        if (rollbackOnly.get()) {
            throw new JMSException(
                    "Transacted session is re-initilized because of one or more connection failure, can't commit rollbackOnly.");
        }
    }

    private void resetStatus() {
        // Order matters little, but every flag here must be cleared or the next commit or rollback
        // is rejected.
        clearState();

        locked.set(false);
        setTransactedLock(false);
        setFirstAvailableLock(false);
        setTransactionInProgress(false);

        clearBackupStates();

        rollbackOnly.set(false);
    }
}
