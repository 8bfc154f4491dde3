package com.miroro.axon.jms;

import com.miroro.axon.NotificationType;
import com.miroro.axon.loadbalancer.AxonLoadBalancerFactory;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.List;
import java.util.UUID;

import javax.jms.JMSException;

/**
 * Implementation of the session context for the Axon JMS implementation.
 * <p/>
 * This class will be responsible for
 * 1) Returning the native session objects that should be used when a send or consume call is made
 * 2) Reconnecting when the connection has failed and active session exists
 * 3) Supporting different policies for connectivity to servers like round robin and load balancing.
 */
final class AxonNonTransactionalContext extends AbstractAxonSessionContext {

	private static final Logger LOG = Logger.Factory.getLogger();

    /**
     * Constructor.
     *
     * @param session Axon JMS session.
     * @param connectionStartIndex - The index in the Data Centers list where non-transactional's Data Center Lock would start.
     * @throws javax.jms.JMSException Exception that occurs whenever the sesion could not be initialized.
     */
    public AxonNonTransactionalContext(AxonSession session, int connectionStartIndex) throws JMSException {
        // The load balancer comes from the configured default. The start index selects where in
        // the data center list this context's data center lock begins.
        super(session, AxonLoadBalancerFactory.getLoadBalancer(session.getAxonConfiguration().getDefaultLoadBalancer()), connectionStartIndex);
    }

    @Override
    public void commit() throws JMSException {
        // Thrown as an unchecked exception rather than a JMSException, so callers catching only
        // JMSException will not catch it.
        throw new UnsupportedOperationException("Commit method not supported in a non-transactional context.");
    }

    @Override
    public void rollback() throws JMSException {
        throw new UnsupportedOperationException("Rollback method not supported in a non-transactional context.");
    }

    /**
     * Closes the session locks in non-transactional mode.
     *
     * @throws JMSException Exception if the session context fails to get closed property.
     */
    @Override
    public synchronized void close() throws JMSException {
        try {
            // The finally block marks the context closed even when the parent close throws.
            super.close();
        } finally {
            //Mark this context as closed.
            setClosed(true);
        }
    }

    @Override
    public void resetLoadBalancer(UUID requestingObjectId) {
        // The requesting ID is ignored; a non-transactional context always resets its whole
        // balancer.
        getLoadBalancer().reset();
    }

    @Override
    public void lockBalancer() {
        //Non-transactional sessions cannot be locked in the context of a session.
        throw new UnsupportedOperationException("Locking is not supported in a non-transactional context.");
    }

    @Override
    public List<NativeSessionWrapper> getNextSession() {

        // An empty result means no active native session is left, so a full reconnect is tried
        // below.
        List<NativeSessionWrapper> out = super.getNextSession();

        if (out.isEmpty()) {
            //try to reconnect.
            try {
                //remove all the state of the session, as active connections are not available to reconnect.
                super.clearAllState();
                this.reinitSession();

                //after having re-initialized the session try to get the next session again.
                out = super.getNextSession();
            } catch (JMSException e) {
                // Logging itself can throw while reading connection details, so that failure is
                // caught apart and the method still returns.
                try {
                    LOG.error("Unable to process reconnect.",
                    		LogVar.with("version", getSession().getAxonConfiguration().getVersion()),
                        LogVar.with("datacenter", getSession().getAxonConnection().getActiveDataCenter().getName()),
                        LogVar.with("connection", getSession().getAxonConnection()), LogVar.with("session", getSession()),
                        LogVar.with("exception", e));
                    
                } catch (JMSException jmse) {
                    LOG.debugPrintf("Failed to log.", jmse);
                }
            }
        }

        // May still be empty if the reconnect failed; the caller treats an empty list as a send
        // failure.
        return out;
    }

	@Override
	public NativeSessionWrapper getCurrentSession() {
		return (NativeSessionWrapper) getLoadBalancer().getCurrent(this.getActiveSessions());
	}

    /**
     * Called in the event of a reconnect when the session is lost for a native session wrapper.
     * or to initialize the session after the session was previously closed in a uow that ended.
     *
     * @throws JMSException Exception if re-initializing the session fails and the connection is mapping to ONLY one data center.
     */
    private void reinitSession() throws JMSException {

        //try to reconnect.
        try {
            // With one data center a failure becomes an IllegalStateException. With more, a
            // fail-over notice is sent and the method returns normally, so the caller retries the
            // lookup.
            this.getSession().init();
        } catch (JMSException jmse) {

            LOG.debugPrintf("Failed to initialize the session.", jmse);

            //check if the connection is to only one data center
            if (this.getSession().getAxonConfiguration().getDataCenters().size() == 1) {
                throw new javax.jms.IllegalStateException("Unable to create a valid session.");
            } else {

                //notify the connection of a fail over so that it can reconnect as needed.
                this.getSession().getAxonConnection().notify(NotificationType.FAIL_OVER);
            }

        }
    }

}
