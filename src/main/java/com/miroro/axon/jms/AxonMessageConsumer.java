/*
 * Presents one javax.jms.MessageConsumer over the native JMS sessions held by an AxonSession,
 * creating one native consumer per native session on first use and returning a message from
 * whichever native consumer yields one first. init() fills a map from native session wrapper to
 * native consumer, reInit() closes and rebuilds that map, and the three receive methods walk the
 * session context's load-balanced session batches, polling each native consumer in turn. The
 * receive loops share the waiting flag and the session context's transacted and first-available
 * locks. Those locks decide whether a native failure is thrown at once or only after every session
 * has failed in one sweep. Counts and timings for each delivery or failure go to the configured
 * connection factory statistics through handleStats.
 */
package com.miroro.axon.jms;

import com.codahale.metrics.Meter;
import com.miroro.axon.jms.stats.ConnectionFactoryStatistics;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

/**
 * A fault tolerance message consumer that will consume messages from one to N servers and N data centers.
 * 
 * <p>
 * The message consumer is lazily created on an active session.  This consumer will only be created on the connected
 * data center and not for all the data centers.
 * <p/>
 */
class AxonMessageConsumer implements javax.jms.MessageConsumer {

    private static final Logger LOG = Logger.Factory.getLogger();
    /**
     * Prefix of the AxonJMSException message thrown when a receive gives up; the failing
     * exception's class name and message are appended to it.
     */
    private static final String ERR_MSG_RECEIVE_ANY
            = "Unable to receive from any server. please see logs for more details. Root Cause:";
    /**
     * Used both as the warning and as the IllegalStateException message when the session context
     * reports no active sessions at the start of a receive.
     */
    private static final String ERR_MSG_NO_VALID_SESSIONS
            = "No valid sessions available to receive message, re-create the session to try again.";
    /**
     * Logged for every native receive failure, including in receiveNoWait, where no blocking takes
     * place.
     */
    private static final String ERR_MSG_EXP_BLOCKING_RECEIVE
            = "An exception occured while doing a blocking receive.";
    /**
     * Per-session wait in milliseconds for each native receive inside receive(), so one sweep of n
     * idle sessions blocks for roughly n times 100 ms before the half-second pause.
     */
    private static final long TENTH_SECOND = 100L;
    /**
     * Serves two roles: the pause after each empty sweep in receive(), and the total wait that
     * receive(long) uses when given a timeout of zero or less.
     */
    private static final long HALF_SECOND = 500L;
    /**
     * Lower bound for the per-session wait in receive(long); for example a 5 ms timeout spread
     * over 4 sessions gives 1 ms, which is raised to 2 ms.
     */
    private static final long TWO_MSECS = 2L;
    /**
     * Random identity used as the key when this consumer is removed from the session on close, and
     * passed to resetLoadBalancer by the transacted receive paths.
     */
    private final UUID id;
    private final AxonSession session;
    private final Destination destination;
    private final String messageSelector;
    private final boolean noLocal;
    /**
     * One native consumer per native session that init() managed to create on; sessions where
     * creation failed have no entry, which the receive loops detect as a null lookup. Only the
     * synchronized init() and reInit() add or remove entries.
     */
    private final Map<NativeSessionWrapper, javax.jms.MessageConsumer> nativeMessageConsumers
            = new HashMap<NativeSessionWrapper, javax.jms.MessageConsumer>();
    /**
     * Set only after init() has created at least one native consumer, so a failed init() is
     * retried on the next receive call; reInit() clears it before rebuilding.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Once set by close() it is never reset, and every receive method then throws
     * IllegalStateException.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Holds the NativeMessageListenerWrapper built by setMessageListener, never the caller's
     * listener directly; getMessageListener and close rely on that cast.
     */
    private MessageListener messageListener;
    /**
     * When non-null and the destination is a Topic, init() creates a durable or shared
     * subscription under this name instead of a plain consumer.
     */
    protected final String subscriptionName;
    /**
     * Loop condition of all three receive methods: each sets it true on entry, and it turns false
     * when a message arrives, a deadline passes or a no-wait sweep ends.
     */
    private AtomicBoolean waiting = new AtomicBoolean(true);
    /**
     * Together with sharedDurable, chooses among the three topic subscription kinds in init();
     * neither flag matters when subscriptionName is null.
     */
    private final boolean shared;
    private final boolean sharedDurable;
    /**
     * Metric name segment under which every consumer statistic in handleStats is registered.
     */
    private static final String CONSUMED = "consumed";



    /**
     * Plain consumer with no selector, no subscription name and noLocal false, so init() always
     * takes the createConsumer path for it.
     */
    public AxonMessageConsumer(final AxonSession session, final Destination destination) throws JMSException {
        this.id = UUID.randomUUID();
        this.destination = destination;
        this.session = session;
        this.messageSelector = null;
        this.noLocal = false;
        this.subscriptionName = null;
        this.shared = false;
        this.sharedDurable = false;
    }

    /**
     * Delegates to the five-argument constructor with noLocal false and no subscription name; the
     * shared flags that constructor fixes are then unused, because init() reads them only when a
     * subscription name is present.
     */
    public AxonMessageConsumer(final AxonSession session, final Destination destination, String messageSelector)
            throws JMSException {
        this(session, destination, messageSelector, false, null);
    }

    /**
     * Shared or unshared topic subscription without noLocal; for example isShared true with
     * isSharedDurable false leads init() to createSharedConsumer.
     */
    public AxonMessageConsumer(final AxonSession session,
                               final Destination destination,
                               String messageSelector,
                               final String subscriptionName,
                               boolean isShared,
                               boolean isSharedDurable) throws JMSException {
        this(session, destination, messageSelector, false, subscriptionName, isShared, isSharedDurable);
    }

    /**
     * Assigns every argument-derived field for the delegating constructors; the map and the flags
     * are initialized at their declarations.
     */
    private AxonMessageConsumer(final AxonSession session,
                                final Destination destination,
                                String messageSelector,
                                boolean noLocal,
                                final String subscriptionName,
                                boolean isShared,
                                boolean isSharedDurable) throws JMSException {
        this.id = UUID.randomUUID();
        this.destination = destination;
        this.session = session;
        this.messageSelector = messageSelector;
        this.subscriptionName = subscriptionName;
        this.noLocal = noLocal;
        this.shared = isShared;
        this.sharedDurable = isSharedDurable;
    }

    /**
     * Fixes shared to false and sharedDurable to true, so with a subscription name on a Topic
     * init() reaches createDurableSubscriber, the only subscription call that passes noLocal.
     */
    public AxonMessageConsumer(final AxonSession session,
                               final Destination destination,
                               final String messageSelector,
                               final boolean noLocal,
                               final String subscriptionName) throws JMSException {
        this(session, destination, messageSelector, noLocal, subscriptionName, false, true);
    }

    /**
     * Get the UUID of the AxonMessageConsumer.
     *
     * @return the UUID.
     */
    final UUID getId() {
        return id;
    }

    /**
     * Get the destination that is being observed by the consumer.
     *
     * @return the Destination.
     */
    final Destination getDestination() {
        return destination;
    }


    /**
     * Initialize a consumer on all the active sessions of connected data center but only resuming
     * message delivery from the connected data center.
     *
     * @throws JMSException
     */
    final synchronized void init() throws JMSException {
        // Synchronized and guarded by the initialized flag, so repeated calls from the receive
        // methods create nothing once a call has succeeded. Each native session is tried on its
        // own: a failure is logged and its text appended to errMsg, and only when no session
        // produced a consumer is the collected text thrown as IllegalStateException, leaving
        // initialized false so the next call tries again.
        StringBuilder errMsg = new StringBuilder();
        if (!initialized.get()) {
            // Temporary destinations are recreated by name on each native session and read with a
            // plain consumer; they never get durable or shared subscriptions, and they iterate
            // getNextSession() rather than the full list of active sessions.
            if ((destination instanceof TemporaryQueue) || (destination instanceof TemporaryTopic)) {
                for (NativeSessionWrapper nativeSession
                        : session.getSessionContext().getNextSession()) {
                    try {
                        Destination d = null;
                        javax.jms.MessageConsumer messageConsumer = null;
                        if (destination instanceof TemporaryQueue) {
                            // The cast from TemporaryQueue to Queue holds because TemporaryQueue
                            // extends Queue in JMS; the same is true of TemporaryTopic and Topic
                            // below.
                            d = nativeSession.createQueue(((Queue) destination).getQueueName());
                        } else {
                            d = nativeSession.createTopic(((Topic) destination).getTopicName());
                        }
                        // The selector is null for consumers built with the two-argument
                        // constructor, and noLocal is passed through for temporary destinations as
                        // well.
                        messageConsumer = nativeSession.createConsumer(d, messageSelector, noLocal);
                        // Keyed by the wrapper so the receive loops can find the consumer
                        // belonging to each session the load balancer returns.
                        nativeMessageConsumers.put(nativeSession, messageConsumer);
                        LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.create",
                                      LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                      LogVar.with("datacenter", nativeSession.getNativeConnectionWrapper()
                                          .getDataCenterName()),
                                      LogVar.with("server", nativeSession.getNativeConnectionWrapper()
                                          .getConnectionName()),
                                      LogVar.with("connection", session.getAxonConnection()),
                                      LogVar.with("session", session),
                                      LogVar.with("consumer", this),
                                      LogVar.with("destination", getDestinationName(destination)));

                    } catch (JMSException e) {
                        // A warning with the exception message and a debug record with the full
                        // exception are both written, then the loop goes on to the next session.
                        LOG.warn("Unable to create message consumer for temporary queue/Topic on native session.",
                                 LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                 LogVar.with("datacenter", nativeSession.getNativeConnectionWrapper()
                                         .getDataCenterName()),
                                 LogVar.with("server", nativeSession.getNativeConnectionWrapper()
                                         .getConnectionName()),
                                 LogVar.with("connection", session.getAxonConnection()),
                                 LogVar.with("session", session),
                                 LogVar.with("consumer", this),
                                 LogVar.with("destination", getDestinationName(destination)),
                                 LogVar.with("exception", e.getMessage()));
                        LOG.debugPrintf("Unable to create message consumer for temporary queue/Topic "
                                + "on native session.", e);

                        // Each failure adds one line naming the session and root cause, so the
                        // final exception lists every session that failed.
                        errMsg.append("Unable to create message consumer for temporary queue/Topic on native "
                                      + "session : " + nativeSession.toString() + ". Root Cause:"
                                      + e.getClass().getName() + ":" + e.getMessage() + " \n");
                    }
                }

            } else {
                // Ordinary destinations get a consumer on every active session of the context, not
                // only on the next load-balanced batch.
                for (NativeSessionWrapper nativeSession
                        : session.getSessionContext().getActiveSessions()) {
                    try {
                        Destination d = null;
                        javax.jms.MessageConsumer messageConsumer = null;
                        // The destination is recreated on the native session from its name, so the
                        // native consumer is given a destination object created by that session.
                        if (destination instanceof Queue) {
                            d = nativeSession.createQueue(((Queue) destination).getQueueName());
                        } else {
                            if (destination instanceof Topic) {
                                d = nativeSession.createTopic(((Topic) destination).getTopicName());
                            }
                        }
                        // Subscription kind, traced: shared with sharedDurable gives
                        // createSharedDurableConsumer, shared alone gives createSharedConsumer,
                        // and an unshared one gives createDurableSubscriber whatever sharedDurable
                        // says; queues, and topics without a name, fall through to createConsumer.
                        if (destination instanceof Topic && subscriptionName != null) {
                            if (shared && sharedDurable) {
                                    messageConsumer = nativeSession.createSharedDurableConsumer((Topic) d,
                                        subscriptionName,
                                        messageSelector);
                            } else {
                                if (shared) {
                                    messageConsumer = nativeSession.createSharedConsumer((Topic) d,
                                        subscriptionName,
                                        messageSelector);
                                } else {
                                    messageConsumer = nativeSession.createDurableSubscriber((Topic) d,
                                        subscriptionName,
                                        messageSelector,
                                        noLocal);
                                }
                            }
                        } else {
                            messageConsumer = nativeSession.createConsumer(d, messageSelector, noLocal);
                        }
                        nativeMessageConsumers.put(nativeSession, messageConsumer);
                        LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.create",
                                      LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                      LogVar.with("datacenter", nativeSession.getNativeConnectionWrapper()
                                          .getDataCenterName()),
                                      LogVar.with("server", nativeSession.getNativeConnectionWrapper()
                                          .getConnectionName()),
                                      LogVar.with("connection", session.getAxonConnection()),
                                      LogVar.with("session", session),
                                      LogVar.with("consumer", this),
                                      LogVar.with("destination", getDestinationName(destination)));
                    } catch (JMSException e) {
                        LOG.warn("Unable to create message consumer on native session",
                                 LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                 LogVar.with("datacenter", nativeSession.getNativeConnectionWrapper()
                                         .getDataCenterName()),
                                 LogVar.with("server", nativeSession.getNativeConnectionWrapper().getConnectionName()),
                                 LogVar.with("connection", session.getAxonConnection()),
                                 LogVar.with("session", session),
                                 LogVar.with("consumer", this),
                                 LogVar.with("destination", getDestinationName(destination)),
                                 LogVar.with("exception", e.getMessage()));
                        LOG.debugPrintf("Unable to create message consumer on native session", e);

                        errMsg.append("Unable to create message consumer for on native session : "
                                      + nativeSession.toString() + ". Root Cause:" + e.getClass().getName()
                                      + ":" + e.getMessage() + " \n");
                    }
                }
            }
            // Partial success is accepted: with three active sessions and one failure, the two
            // created consumers are kept and the third session is later retried through reInit()
            // or skipped by the receive loops.
            if (nativeMessageConsumers.isEmpty()) {
                //If message consumer is empty throw illegal state exception
                throw new javax.jms.IllegalStateException(errMsg.toString());
            }
            initialized.set(true);
        }
    }

    /**
     * Re-initializes the consumer by closing all the open native consumers, clearing them and
     * re-creating the consumer resources.
     *
     * @throws JMSException
     */
    final synchronized void reInit() throws JMSException {
        //re-initializing the message consumer and closing the message consumers on native sessions
        initialized.set(false);
        // Every native consumer is closed, not only a missing one, so a reInit() triggered from a
        // receive loop recreates consumers on all sessions. Close failures are only logged at
        // debug level so the rebuild still proceeds; if init() then throws, the map stays empty
        // and initialized stays false.
        for (javax.jms.MessageConsumer mc : nativeMessageConsumers.values()) {
            try {
                mc.close();
            } catch (JMSException jmse) {
                LOG.debugPrintf("Failed to close the message consumer.", jmse);
            }
        }
        //clear the resource
        nativeMessageConsumers.clear();
        //re-create the consumer
        init();
    }

    /**
     * Native consumers are closed one by one with every exception caught and logged, so one
     * failing close does not stop the others and exceptions from native closes are not propagated;
     * the map keeps its entries afterwards.
     */
    @Override
    public final void close() throws JMSException {
        // The message listener is stopped first, so its poller ends before this consumer and the
        // native consumers it reads are closed.
        if (messageListener != null) {
            // The cast holds because setMessageListener only ever stores a
            // NativeMessageListenerWrapper.
            NativeMessageListenerWrapper ml = (NativeMessageListenerWrapper) messageListener;
            ml.close();
        }
        // The flag is set next so receive calls that check it afterwards fail with
        // IllegalStateException even if native closes below throw.
        closed.set(true);
        //removing consumer from Axon session.
        session.removeMessageConsumer(this.getId());

        for (Map.Entry<NativeSessionWrapper, MessageConsumer> entry : nativeMessageConsumers.entrySet()) {
            try {
                entry.getValue().close();
                LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.close",
                              LogVar.with("version", session.getAxonConfiguration().getVersion()),
                              LogVar.with("datacenter", entry.getKey().getNativeConnectionWrapper()
                                  .getDataCenterName()),
                              LogVar.with("server", entry.getKey().getNativeConnectionWrapper()
                                  .getConnectionName()),
                              LogVar.with("connection", session.getAxonConnection()),
                              LogVar.with("session", session),
                              LogVar.with("consumer", this));
            } catch (Exception e) {
                LOG.warn("An error occured while closing a message consumer for session.",
                         LogVar.with("version", session.getAxonConfiguration().getVersion()),
                         LogVar.with("datacenter", entry.getKey().getNativeConnectionWrapper().getDataCenterName()),
                         LogVar.with("server", entry.getKey().getNativeConnectionWrapper().getConnectionName()),
                         LogVar.with("connection", session.getAxonConnection()),
                         LogVar.with("session", session),
                         LogVar.with("consumer", this),
                         LogVar.with("exception", e.getMessage()));
                LOG.debugPrintf("An error occured while closing a message consumer for session.", e);
            }
        }
    }

    /**
     * Reports only the flag set by close(); a consumer whose init() failed is not closed.
     */
    public final boolean isClosed() {
        return closed.get();
    }


    /**
     * Returns the caller's listener taken out of the NativeMessageListenerWrapper held internally,
     * or null if no listener was ever set.
     */
    public final MessageListener getMessageListener() throws JMSException {
        if (messageListener != null) {
            NativeMessageListenerWrapper ml = (NativeMessageListenerWrapper) messageListener;
            return ml.getWrappedMessageListener();
        }
        return messageListener;
    }

    /**
     * Each call builds a new wrapper bound to this consumer and replaces the stored one; the debug
     * record names the connection's active data center because no native session is involved yet.
     */
    public final void setMessageListener(MessageListener messageListener) throws JMSException {
        this.messageListener = new NativeMessageListenerWrapper(this, messageListener);
        LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.messagelistener.set",
                      LogVar.with("version", session.getAxonConfiguration().getVersion()),
                      LogVar.with("datacenter", session.getAxonConnection().getActiveDataCenter().getName()),
                      LogVar.with("connection", session.getAxonConnection()),
                      LogVar.with("session", session),
                      LogVar.with("consumer", this),
                      LogVar.with("messagelistener", messageListener));
    }

    public final String getMessageSelector() throws JMSException {
        return messageSelector;
    }

    /**
     * Records consumer statistics when statistics are enabled and a ConnectionFactoryStatistics
     * object is configured. The -1 markers select what is recorded: an outerTimeTaken of -1 stands
     * for one delivery or failure, a successful call with only innerTimeTaken adds the native
     * receive time under execution, and a successful call with only outerTimeTaken adds the whole
     * receive time under clientLib. Times are nanosecond differences from System.nanoTime.
     */
    private void handleStats(NativeSessionWrapper nsw,
                             Destination destination,
                             boolean err,
                             long innerTimeTaken,
                             long outerTimeTaken)
            throws JMSException {

        if (session.getAxonConfiguration().isStatisticsEnabled()) {

            ConnectionFactoryStatistics cfs = session.getAxonConfiguration().getConnectionFactoryStatistics();
            if (cfs != null) {
                // Any destination that is not a Queue is cast to Topic here, and a null name is
                // reported as UNKNOWN.
                String destinationName = destination instanceof Queue
                                         ? ((Queue) destination).getQueueName()
                                         : ((Topic) destination).getTopicName();

                // The data center name comes from the connection's active data center, while the
                // server name comes from the native session's own connection wrapper.
                String dcName = session.getAxonConnection().getActiveDataCenter().getName();

                String cnName = nsw.getNativeConnectionWrapper().getConnectionName();

                if (destinationName == null) {
                    destinationName = "UNKNOWN";
                }

                // The meter and the count histogram are updated once per delivery or failure: the
                // call that only carries a receive's overall (clientLib) time counts nothing.
                if (outerTimeTaken == -1) {
                    Meter m = cfs.getMeter(dcName,
                                           cnName,
                                           ConnectionFactoryStatistics.buildName(destinationName),
                                           CONSUMED,
                                           "meter");
                    // getMeter may return null, in which case only the histograms are updated.
                    if (m != null) {
                        m.mark(); //meter
                    }
                    cfs.getHistogram(dcName,
                                           cnName,
                                           ConnectionFactoryStatistics.buildName(destinationName),
                                           CONSUMED,
                                           "histogram",
                                           "count")
                            .update(1); //histogram
                }
                // Trace: a delivery first calls (false, 1200, -1), giving meter, count and
                // execution 1200, then (false, -1, 5000), giving clientLib 5000 only; a native
                // failure calls (true, -1, -1), giving meter and count but no time.
                if (!err && innerTimeTaken != -1 && outerTimeTaken == -1) {
                    cfs.getHistogram(dcName,
                        cnName,
                        ConnectionFactoryStatistics.buildName(destinationName),
                        CONSUMED,
                        "histogram",
                        "time",
                        "execution")
                        .update(innerTimeTaken);//histogram

                } else {
                    if (!err && innerTimeTaken == -1 && outerTimeTaken != -1) {
                        cfs.getHistogram(dcName,
                        cnName,
                        ConnectionFactoryStatistics.buildName(destinationName),
                        CONSUMED,
                        "histogram",
                        "time",
                        "clientLib")
                        .update(outerTimeTaken);//histogram
                    }
                }
            }
        }
    }

    /**
     * Overload used on successful native receives: it checks the statistics flag of the given
     * session and forwards with err false and this consumer's own destination. The session
     * parameter shadows the field of the same name.
     */
    private void handleStats(AxonSession session,
                             NativeSessionWrapper wrapper,
                             long innerTimeTaken,
                             long outerTimeTaken) throws JMSException {
        if (session.getAxonConfiguration().isStatisticsEnabled()) {
            handleStats(wrapper, destination, false, innerTimeTaken, outerTimeTaken);
        }
    }

    /**
     * Receive message if available, this method will block until a message is received. If no message is received
     * from any server this method will never return.
     * <ul>
     * <li>Prior to this method an active connection SHOULD be present.
     * <li>Prior to this method an active data-center SHOULD be present.
     * <li>Prior to this method we SHOULD have a session to acquire a message consumer.
     * </ul>
     * <p>
     * This method will timeout for every data center session iteration of 1/10 of a second.
     *
     * @return Message message.
     * @throws javax.jms.JMSException
     */
    @Override
    public final Message receive() throws JMSException {
        // Keeps polling until a message arrives: each batch from getNextSession() is tried with a
        // 100 ms native receive per session, and after every full sweep it pauses half a second.
        // It throws AxonJMSException when a native receive fails while the transaction lock is
        // held, or when failures within one sweep reach the number of active sessions.
        int serverErrorCount = 0;
        int pass = 0;
        // Snapshot of the active session count, fixed for the whole call; it sets both the sweep
        // length and the failure limit. With 3 sessions, three failing receives before a sweep
        // completes throw, while two failures and one empty receive only reset the counters.
        int totalSessions = this.session.getSessionContext().getActiveSessions().size();

        // Checked before the closed flag, so a closed consumer whose context has no active
        // sessions reports the session error rather than the closed one.
        if (totalSessions == 0) {
            LOG.warn(ERR_MSG_NO_VALID_SESSIONS,
                     LogVar.with("version", session.getAxonConfiguration().getVersion()),
                     LogVar.with("datacenter", session.getAxonConnection().getActiveDataCenter().getName()),
                     LogVar.with("connection", session.getAxonConnection()),
                     LogVar.with("session", session),
                     LogVar.with("consumer", this),
                     LogVar.with("destination", getDestinationName(destination)));
            throw new javax.jms.IllegalStateException(ERR_MSG_NO_VALID_SESSIONS);
        }

        if (!closed.get()) {
            // Creates the native consumers on first use; a total failure propagates from here as
            // IllegalStateException.
            init();

            waiting.set(true);

            Message out = null;

            // Start of the whole-call timing later recorded under clientLib.
            long outerStartTime = System.nanoTime();
            NativeSessionWrapper sessionWrapper = null;

            //if session is transacted lock the session factor.
            if (!this.session.getSessionContext().getTransactedLock()
                    && this.session.getSessionContext().getFirstAvailableLock()
                    && (this.session.getSessionContext() instanceof AxonTransactionalContext)) {
                // The lock is taken only on a transactional context whose first-available lock is
                // already set, which each successful receive below sets; while it is held, the
                // first native failure throws instead of moving on to the next server.
                this.session.getSessionContext().setTransactedLock(true);
            }

            do {
                // The session context supplies each batch; in a transacted session a delivery
                // calls lockBalancer() and an empty sweep calls resetLoadBalancer() with this
                // consumer's id.
                List<NativeSessionWrapper> lbSession = this.session.getSessionContext().getNextSession();
                for (NativeSessionWrapper wrapper : lbSession) {

                    sessionWrapper = wrapper;
                    MessageConsumer mc = nativeMessageConsumers.get(sessionWrapper);
                    // Counted before the lookup, so sessions skipped for lack of a consumer and
                    // sessions whose receive throws still advance the sweep.
                    pass++;

                    // A missing entry means creation failed for this session or it was not among
                    // those init() covered; reInit() rebuilds the consumers of every session, not
                    // only this one.
                    if (mc == null) {
                        reInit();
                        // After reInit() the lookup can still be null if creation failed for this
                        // session; the next session is tried instead.
                        mc = nativeMessageConsumers.get(sessionWrapper);
                        if (mc == null) {
                            continue;
                        }
                    }
                    try {

                        long startTime = System.nanoTime();
                        // Bounded wait so a quiet server does not hold the loop; an empty receive
                        // moves on to the next session.
                        Message m = mc.receive(TENTH_SECOND);
                        long endTime = System.nanoTime();
                        if (m != null) {
                            // Clearing waiting ends the outer loop once the break below leaves
                            // this batch.
                            waiting.set(false);
                            out = m;
                            // Records meter, count and the native receive time in nanoseconds
                            // under execution.
                            handleStats(session, wrapper, endTime - startTime, -1);
                            if (this.session.getTransacted()) {
                                this.session.getSessionContext().lockBalancer();
                            }
                            // Setting the first-available lock makes the next receive on a
                            // transactional context take the transaction lock.
                            this.session.getSessionContext().setFirstAvailableLock(true);
                            LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.receive",
                                          LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                          LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper()
                                              .getDataCenterName()),
                                          LogVar.with("server", sessionWrapper.getNativeConnectionWrapper()
                                              .getConnectionName()),
                                          LogVar.with("connection", session.getAxonConnection()),
                                          LogVar.with("session", session),
                                          LogVar.with("consumer", this),
                                          LogVar.with("destination", getDestinationName(destination)));
                            break;
                        }
                    } catch (JMSException e) {
                        LOG.warn(ERR_MSG_EXP_BLOCKING_RECEIVE,
                                 LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                 LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper()
                                         .getDataCenterName()),
                                 LogVar.with("server", sessionWrapper.getNativeConnectionWrapper()
                                         .getConnectionName()),
                                 LogVar.with("connection", session.getAxonConnection()),
                                 LogVar.with("session", session),
                                 LogVar.with("consumer", this),
                                 LogVar.with("destination", getDestinationName(destination)),
                                 LogVar.with("exception", e.getMessage()));
                        LOG.debugPrintf(ERR_MSG_EXP_BLOCKING_RECEIVE, e);
                        if (session.getAxonConfiguration().isStatisticsEnabled()) {
                            handleStats(wrapper, destination, true, -1, -1);
                        }
                        // Failures are counted per sweep; the counter resets together with pass
                        // after a full sweep.
                        serverErrorCount++;

                        //if transaction is locked(on first error) throw exception so that all succeeded operations
                        //will be rolled back up the stack.
                        if (this.session.getSessionContext().getTransactedLock()) {
                            throw new AxonJMSException(ERR_MSG_RECEIVE_ANY + e.getClass().getName() + ":"
                                                       + e.getMessage(), e);
                        } else if (serverErrorCount >= totalSessions) {
                            // Without the transaction lock a failing server is passed over, and
                            // the call gives up only when failures in one sweep reach the active
                            // session count.
                            throw new AxonJMSException(ERR_MSG_RECEIVE_ANY + e.getClass().getName() + ":"
                                                       + e.getMessage(), e);
                        }
                    }
                }
                // A full sweep resets both counters and pauses; with 2 idle sessions one sweep
                // takes about 2 times 100 ms of native receives plus 500 ms of sleep.
                if (pass == totalSessions) {
                    pass = 0;
                    serverErrorCount = 0;
                    try {
                        Thread.sleep(HALF_SECOND);
                        if (this.session.getTransacted()) {
                            // In a transacted session the load balancer is reset under this
                            // consumer's id after each full sweep.
                            this.session.getSessionContext().resetLoadBalancer(this.id);
                        }
                    } catch (InterruptedException e) {
                        // The interrupted flag is restored, so the next native receive ends the
                        // blocking loop.
                        LOG.warn("Unable to put thread to sleep.", e);
                        Thread.currentThread().interrupt();
                    }
                }
            } while (waiting.get());
            long outerEndTime = System.nanoTime();
            // sessionWrapper is the last session tried, which after a delivery is the one that
            // supplied the message, because the break leaves the loop right after it.
            if (out != null && sessionWrapper != null) {
                // The overall receive time goes to the clientLib histogram.
                handleStats(sessionWrapper, destination, false, -1, (outerEndTime - outerStartTime));
                LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.receive",
                              LogVar.with("version", session.getAxonConfiguration().getVersion()),
                              LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper().getDataCenterName()),
                              LogVar.with("server", sessionWrapper.getNativeConnectionWrapper().getConnectionName()),
                              LogVar.with("connection", session.getAxonConnection()),
                              LogVar.with("session", session),
                              LogVar.with("consumer", this),
                              LogVar.with("destination", getDestinationName(destination)));
            }
            // Null only if setWaiting(false) from outside ended the loop before any message
            // arrived, since inside the loop waiting is cleared only together with setting out.
            return out;
        }
        throw new javax.jms.IllegalStateException("The consumer is closed.");
    }

    /**
     * Receive message if available, this method will block until a message is received or the specified timeout
     * expires. If no message is received from any server within the timeout this method returns null.
     * <ul>
     * <li>Prior to this method an active connection SHOULD be present.
     * <li>Prior to this method an active data-center SHOULD be present.
     * <li>Prior to this method we SHOULD have a session to acquire a message consumer.
     * </ul>
     *
     * @param timeout milli-seconds to block for a message.
     * @return Message
     * @throws javax.jms.JMSException
     */
    @Override
    public final Message receive(long timeout) throws JMSException {
        // Polls within a deadline: the total wait, the timeout or 500 ms when the timeout is zero
        // or less, is divided among the active sessions as the per-session native wait. The loop
        // ends when a message arrives or, checked after each batch, when the deadline has passed,
        // returning null then. Error handling matches receive(), but there is no pause between
        // sweeps.
        int serverErrorCount = 0;
        int pass = 0;
        int totalSessions = this.session.getSessionContext().getActiveSessions().size();

        if (totalSessions == 0) {
            LOG.warn(ERR_MSG_NO_VALID_SESSIONS,
                     LogVar.with("version", session.getAxonConfiguration().getVersion()),
                     LogVar.with("datacenter", session.getAxonConnection().getActiveDataCenter().getName()),
                     LogVar.with("connection", session.getAxonConnection()),
                     LogVar.with("session", session),
                     LogVar.with("consumer", this),
                     LogVar.with("destination", getDestinationName(destination)));

            throw new javax.jms.IllegalStateException(ERR_MSG_NO_VALID_SESSIONS);
        }

        if (!closed.get()) {
            init();

            //if session is transacted lock the session factor.
            if (!this.session.getSessionContext().getTransactedLock()
                    && this.session.getSessionContext().getFirstAvailableLock()
                    && (this.session.getSessionContext() instanceof AxonTransactionalContext)) {
                this.session.getSessionContext().setTransactedLock(true);
            }

            // Worked example: timeout 1000 with 3 active sessions gives 1000 / 3 = 333 ms per
            // native receive; timeout 0 gives 500 / 3 = 166 ms; timeout 5 with 4 sessions gives 1
            // ms, raised to 2 ms.
            long localTimeout = timeout <= 0 ? HALF_SECOND : timeout;
            long receiveTimeout = localTimeout / totalSessions;
            receiveTimeout = receiveTimeout <= TWO_MSECS ? TWO_MSECS : receiveTimeout;

            waiting.set(true);
            // Wall-clock deadline; because it is checked only after a whole batch, the call can
            // return up to one batch of native receives after the timeout.
            long expirationTime = System.currentTimeMillis() + localTimeout;

            Message out = null;

            long outerStartTime = System.nanoTime();

            NativeSessionWrapper sessionWrapper = null;
            do {
                List<NativeSessionWrapper> lbSession = this.session.getSessionContext().getNextSession();
                for (NativeSessionWrapper wrapper : lbSession) {

                    sessionWrapper = wrapper;

                    MessageConsumer mc = nativeMessageConsumers.get(sessionWrapper);
                    if (mc == null) {
                        reInit();
                        mc = nativeMessageConsumers.get(sessionWrapper);
                        if (mc == null) {
                            continue;
                        }
                    }
                    try {
                        long startTime = System.nanoTime();
                        Message m = mc.receive(receiveTimeout);
                        long endTime = System.nanoTime();
                        // Here pass advances only after a native receive returns, so sessions
                        // skipped for lack of a consumer and receives that throw do not count
                        // toward the sweep.
                        pass++;

                        if (m != null) {
                            waiting.set(false);
                            out = m;
                            handleStats(session, wrapper, (endTime - startTime), -1);
                            if (this.session.getTransacted()) {
                                this.session.getSessionContext().lockBalancer();
                            }
                            this.session.getSessionContext().setFirstAvailableLock(true);
                            LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.receive",
                                          LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                          LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper()
                                              .getDataCenterName()),
                                          LogVar.with("server", sessionWrapper.getNativeConnectionWrapper()
                                              .getConnectionName()),
                                          LogVar.with("connection", session.getAxonConnection()),
                                          LogVar.with("session", session),
                                          LogVar.with("consumer", this),
                                          LogVar.with("destination", getDestinationName(destination)));

                            break;
                        } else if (this.session.getTransacted()) {
                            this.session.getSessionContext().resetLoadBalancer(this.id);
                        }
                    } catch (JMSException e) {
                        LOG.warn(ERR_MSG_EXP_BLOCKING_RECEIVE,
                                 LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                 LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper()
                                         .getDataCenterName()),
                                 LogVar.with("server", sessionWrapper.getNativeConnectionWrapper()
                                         .getConnectionName()),
                                 LogVar.with("connection", session.getAxonConnection()),
                                 LogVar.with("session", session),
                                 LogVar.with("consumer", this),
                                 LogVar.with("destination", getDestinationName(destination)),
                                 LogVar.with("exception", e.getMessage()));

                        LOG.debugPrintf(ERR_MSG_EXP_BLOCKING_RECEIVE, e);
                        if (session.getAxonConfiguration().isStatisticsEnabled()) {
                            handleStats(wrapper, this.destination, true, -1, -1);
                        }
                        serverErrorCount++;

                        //if transaction is locked(on first error) throw exception so that all succeeded operations
                        //will be rolled back up the stack.
                        if (this.session.getSessionContext().getTransactedLock()) {
                            throw new AxonJMSException(ERR_MSG_RECEIVE_ANY + e.getClass().getName() + ":"
                                                       + e.getMessage(), e);
                        } else if (serverErrorCount >= totalSessions) {
                            throw new AxonJMSException(ERR_MSG_RECEIVE_ANY + e.getClass().getName() + ":"
                                                       + e.getMessage(), e);
                        }

                    }
                }

                // Only the counters are reset here; the next sweep starts at once.
                if (pass == totalSessions) {
                    pass = 0;
                    serverErrorCount = 0;
                }

                // Ends the loop with out still null, so the method then returns null.
                if (System.currentTimeMillis() > expirationTime) {
                    waiting.set(false);
                }
            } while (waiting.get());
            long outerEndTime = System.nanoTime();
            if (out != null && sessionWrapper != null) {
                // Adds the whole call's time to clientLib; unlike receive() and receiveNoWait(),
                // no debug record follows here.
                handleStats(sessionWrapper, this.destination, false, -1, (outerEndTime - outerStartTime));
            }
            return out;
        }
        throw new javax.jms.IllegalStateException("The consumer is closed.");
    }

    /**
     * Receives the next message if one is immediately available or null.
     */
    @Override
    public final Message receiveNoWait() throws JMSException {
        // Makes at most one sweep: each session in the load-balanced batch gets a native
        // receiveNoWait, and the loop ends at the first message or once pass reaches the active
        // session count, returning null in that case. Unlike the timed receives, init() and the
        // transaction lock step run before the active-session check.
        if (!closed.get()) {
            init();

            //if session is transacted lock the session factor.
            if (!this.session.getSessionContext().getTransactedLock()
                    && this.session.getSessionContext().getFirstAvailableLock()
                    && (this.session.getSessionContext() instanceof AxonTransactionalContext)) {
                this.session.getSessionContext().setTransactedLock(true);
            }

            waiting.set(true);
            Message out = null;

            // Counted after init(), so when there are no active sessions the error may already
            // come from init() as an IllegalStateException with an empty message.
            int totalSessions = this.session.getSessionContext().getActiveSessions().size();
            if (totalSessions == 0) {
                LOG.warn(ERR_MSG_NO_VALID_SESSIONS,
                         LogVar.with("version", session.getAxonConfiguration().getVersion()),
                         LogVar.with("datacenter", session.getAxonConnection().getActiveDataCenter().getName()),
                         LogVar.with("connection", session.getAxonConnection()),
                         LogVar.with("session", session),
                         LogVar.with("consumer", this),
                         LogVar.with("destination", getDestinationName(destination)));

                throw new javax.jms.IllegalStateException(ERR_MSG_NO_VALID_SESSIONS);

            }
            int pass = 0;
            NativeSessionWrapper sessionWrapper = null;

            long outerStartTime = System.nanoTime();
            do {
                List<NativeSessionWrapper> lbSession = this.session.getSessionContext().getNextSession();
                for (NativeSessionWrapper wrapper : lbSession) {

                    sessionWrapper = wrapper;
                    // As in the two timed receives, a session without a native consumer gets one
                    // from reInit(), or is passed over. Each session tried counts toward the
                    // sweep, one that throws as well, so the sweep ends.
                    MessageConsumer mc = nativeMessageConsumers.get(wrapper);
                    pass++;
                    if (mc == null) {
                        reInit();
                        mc = nativeMessageConsumers.get(wrapper);
                        if (mc == null) {
                            if (pass >= totalSessions) {
                                waiting.set(false);
                            }
                            continue;
                        }
                    }
                    try {
                        long startTime = System.nanoTime();
                        Message m = mc.receiveNoWait();
                        long endTime = System.nanoTime();
                        if (m != null) {
                            waiting.set(false);
                            out = m;
                            handleStats(session, wrapper, (endTime - startTime), -1);
                            if (this.session.getTransacted()) {
                                this.session.getSessionContext().lockBalancer();
                            }
                            this.session.getSessionContext().setFirstAvailableLock(true);
                            LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.receive",
                                          LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                          LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper()
                                              .getDataCenterName()),
                                          LogVar.with("server", sessionWrapper.getNativeConnectionWrapper()
                                              .getConnectionName()),
                                          LogVar.with("connection", session.getAxonConnection()),
                                          LogVar.with("session", session),
                                          LogVar.with("consumer", this),
                                          LogVar.with("destination", getDestinationName(destination)));
                            break;
                        } else {
                            if (this.session.getTransacted()) {
                                this.session.getSessionContext().resetLoadBalancer(this.id);
                            }
                            // Ends the sweep after the last expected session comes back empty;
                            // with 2 sessions both empty, pass reaches 2 and the method returns
                            // null.
                            if (pass >= totalSessions) {
                                waiting.set(false);
                            }
                        }
                    } catch (JMSException e) {
                        LOG.warn(ERR_MSG_EXP_BLOCKING_RECEIVE,
                                 LogVar.with("version", session.getAxonConfiguration().getVersion()),
                                 LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper()
                                         .getDataCenterName()),
                                 LogVar.with("server", sessionWrapper.getNativeConnectionWrapper()
                                         .getConnectionName()),
                                 LogVar.with("connection", session.getAxonConnection()),
                                 LogVar.with("session", session),
                                 LogVar.with("consumer", this),
                                 LogVar.with("destination", getDestinationName(destination)),
                                 LogVar.with("exception", e.getMessage()));
                        LOG.debugPrintf(ERR_MSG_EXP_BLOCKING_RECEIVE, e);

                        if (session.getAxonConfiguration().isStatisticsEnabled()) {
                            handleStats(wrapper, this.destination, true, -1, -1);
                        }
                        //if transaction is locked(on first error) throw exception so that all succeeded operations
                        //will be rolled back up the stack.
                        if (this.session.getSessionContext().getTransactedLock()) {
                            throw new AxonJMSException(ERR_MSG_RECEIVE_ANY + e.getClass().getName() + ":"
                                                       + e.getMessage(), e);
                        } else if (pass >= totalSessions) {
                            throw new AxonJMSException(ERR_MSG_RECEIVE_ANY + e.getClass().getName() + ":"
                                                       + e.getMessage(), e);
                        }
                    }
                }
            } while (waiting.get());

            long outerEndTime = System.nanoTime();
            if (out != null && sessionWrapper != null) {
                // As in receive(), the overall time goes to the clientLib histogram.
                handleStats(sessionWrapper, this.destination, false, -1, (outerEndTime - outerStartTime));
                LOG.debugPrintf("maas.version.datacenter.server.connection.session.consumer.receive",
                              LogVar.with("version", session.getAxonConfiguration().getVersion()),
                              LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper().getDataCenterName()),
                              LogVar.with("server", sessionWrapper.getNativeConnectionWrapper().getConnectionName()),
                              LogVar.with("connection", session.getAxonConnection()),
                              LogVar.with("session", session),
                              LogVar.with("consumer", this),
                              LogVar.with("destination", getDestinationName(destination)));
            }

            return out;
        }
        throw new javax.jms.IllegalStateException("The consumer is closed.");
    }

    AxonSession getSession() {
        return session;
    }

    /**
     * Returns the map itself rather than a copy, so changes made through it are seen by the
     * receive loops.
     */
    Map<NativeSessionWrapper, MessageConsumer> getNativeConsumers() {
        return nativeMessageConsumers;
    }

    protected boolean getNoLocal() throws JMSException {
        return this.noLocal;
    }

    /**
     * Clearing the flag from another thread ends a blocking receive() after its current batch,
     * which then returns null; every receive method sets it true again on entry.
     */
    protected void setWaiting(boolean isWaiting) {
        this.waiting.set(isWaiting);
    }

    /**
     * Returns null for a null destination and treats every non-Queue destination as a Topic; used
     * only to fill log records.
     */
    private String getDestinationName(Destination destination) throws JMSException {
        if (destination != null) {
            if (destination instanceof Queue) {
                return ((Queue) destination).getQueueName();
            } else return ((Topic) destination).getTopicName();
        }
        return null;
    }
}
