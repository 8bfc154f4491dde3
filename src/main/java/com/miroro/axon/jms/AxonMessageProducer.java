package com.miroro.axon.jms;

import com.miroro.axon.IValidatable;
import com.miroro.axon.jms.stats.ConnectionFactoryStatistics;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Implementation of the javax.jms.MessageProducer interface.
 * <p/>
 * A client uses a <CODE>MessageProducer</CODE> object to send messages to a destination.
 * Since <CODE>Queue</CODE> and <CODE>Topic</CODE> both
 * inherit from <CODE>Destination</CODE>, they can be used in an identical
 * fashion.
 * A <CODE>MessageProducer</CODE> object is created by passing a <CODE>Destination</CODE>
 * to a message-producer creation method
 * supplied by a session.
 * <p/>
 * <P> A client also has the option of creating a <CODE>MessageProducer</CODE>
 * without supplying a <CODE>Destination</CODE>. In this case, a <CODE>Destination</CODE>
 * must be provided with every
 * send operation. A typical use for this kind of
 * <CODE>MessageProducer</CODE> is to send replies to requests using the
 * request's <CODE>JMSReplyTo</CODE> destination.
 * <p/>
 * A client can specify a default delivery mode, a priority,
 * and a time to live for messages sent by a message producer. It can also
 * specify the delivery mode, priority, and time to live for an individual
 * message.
 * <p/>
 * A client can specify a time-to-live value in milliseconds for each
 * message it sends. For a message producer's default time to live value
 * a value of 0 is reserved to mean unlimited time to live. The actual
 * time to live of a message is a hint to the JMS provider. If a message's
 * time to live elapses before the message is delivered, it is up to the
 * JMS provider to determine if it should be discarded.
 * <p/>
 * A JMS provider should do its best to expire messages accurately;
 * however, the JMS API does not define the accuracy provided.
 */
class AxonMessageProducer implements MessageProducer, IValidatable {

    private static final Logger LOG = Logger.Factory.getLogger();

    /**
     * Unique id to tie the messages being produced to the producer.
     */
    private final UUID id;

    /**
     * The session using which the messages are being published.
     */
    private final AxonSession session;

    /**
     * The destintation to send messages to.
     */
    private final Destination destination;

    /**
     * Native message producer objects along with the corresponding native session object.
     */
    private final Map<NativeSessionWrapper, MessageProducer> nativeMessageProducers = new HashMap<NativeSessionWrapper, MessageProducer>();

    /**
     * The priority of the messages sent by the producer. Default value is <code>javax.jms.Message.DEFAULT_PRIORITY</code>. Range is 0-9 (where
     * 0 is the lowest priority).
     */
    private int priority = Message.DEFAULT_PRIORITY;

    /**
     * The delivery mode of the messages sent by the producer. Default value is <code>javax.jms.DeliveryMode.PERSISTENT</code>.
     */
    private int deliveryMode = DeliveryMode.PERSISTENT;

    /**
     * The expiration time for the messages sent by the producer. Default value is <code>javax.jms.Message.DEFAULT_TIME_TO_LIVE</code>.
     */
    private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

    /**
     * Flag to indicate whether the underlying native message ids have to be disabled or not.
     */
    private boolean disableMessageID = false;

    /**
     * Flag to indicate whether the time to stamp message in the message has to be disabled or not.
     */
    private boolean disableMessageTimestamp = false;

    /**
     * Flag to indicate validity of the producer object.
     */
    private boolean valid = true;

    /**
     * Flag to indicate whether the producer is closed or not.
     */
    private boolean closed = false;


    /**
     * Flag to indicate that the producer is initialized.
     */
    private boolean initialized = false;
    
    /*
     * Delay (in milliseconds) after which a message sent will be delivered by a broker.
     */
    private long deliveryDelay = 0L;

    /**
     * Statistics name under which produced messages are recorded.
     */
    private static final String PRODUCED = "produced";

    /**
     * Constructor.
     *
     * @param session     Session using which the producer will be produce messages.
     * @param destination Destination to which the messages need to be sent.
     * @throws JMSException Exception if for some reason the producer fails to get created.
     */
    AxonMessageProducer(final AxonSession session, final Destination destination) throws JMSException {

        //initialize the producer object, typical Uuid generation.
        this.id = UUID.randomUUID();
        this.session = session;
        this.destination = destination;
    }

    /**
     * Initializes the producer by creating native producer objects using native sessions.
     *
     * @throws JMSException Exception if the producer fails to get initialized.
     */
    final void init() throws JMSException {

        // Collects one line per native session that fails, so the exception thrown when every
        // session fails lists all root causes together rather than only the last one.
        StringBuilder errMsg = new StringBuilder();

        // Repeated calls do nothing once a producer exists; the flag is only set after at least
        // one native producer is created, so a failed init is tried again on the next send.
        if (!this.initialized) {

            //get a list of native session wrappers available from the session context.
            final List<NativeSessionWrapper> nativeSessions = this.session.getSessionContext().getActiveSessions();

            //for every native session wrappers create a producer object.
            for (NativeSessionWrapper s : nativeSessions) {
                try {
                    // Native producers are created without a destination, which lets one native
                    // producer serve every destination; the real destination is passed with each
                    // native send.
                    final MessageProducer mp = s.createProducer(null);
                    // The ID and timestamp flags are copied only when native producers are
                    // created. Changing them afterwards has no effect on existing native producers
                    // until reInit builds new ones.
                    mp.setDisableMessageID(this.getDisableMessageID());
                    mp.setDisableMessageTimestamp(this.getDisableMessageTimestamp());
                    // The delivery delay set before the first send reaches the new producers too.
                    mp.setDeliveryDelay(this.deliveryDelay);
                    // Keyed by the native session wrapper, so the send path can look up the
                    // producer that belongs to the session chosen by the session context.
                    this.nativeMessageProducers.put(s, mp);
                    LOG.debugPrintf("maas.version.datacenter.server.connection.session.producer.create", LogVar.with("version", session.getAxonConfiguration().getVersion()),
                        LogVar.with("datacenter", s.getNativeConnectionWrapper().getDataCenterName()),
                        LogVar.with("server", s.getNativeConnectionWrapper().getConnectionName()),
                        LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
                        LogVar.with("producer", this), LogVar.with("destination", ""));
                } catch (JMSException e) {
                    LOG.warn("Unable to create native message producer.",
                        LogVar.with("version", session.getAxonConfiguration().getVersion()),
                        LogVar.with("datacenter", s.getNativeConnectionWrapper().getDataCenterName()),
                        LogVar.with("server", s.getNativeConnectionWrapper().getConnectionName()),
                        LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
                        LogVar.with("producer", this), LogVar.with("destination", ""), LogVar.with("exception", e.getMessage()));
                   
                    // A failure on one native session is not fatal here, because the remaining
                    // sessions can still produce. Only the case where none succeed is treated as
                    // an error below.
                    LOG.debugPrintf("Unable to create native message producer.", e);
                    // exception is not thrown here as multiple native sessions would have been created.
                    // we just log it in the log file.
                    errMsg.append("Unable to create native message producer on native session : " + s.toString() + ". Root Cause:" +
                            e.getClass().getName() + ":" + e.getMessage() + " \n");
                }
            }


            // Partial success is accepted. For example, with three active sessions and one
            // failure, two producers are stored and init completes; with three failures init
            // throws.
            if (this.nativeMessageProducers.isEmpty()) {
                LOG.error("Unable to create message producer for any of connections",
                        LogVar.with("version", session.getAxonConfiguration().getVersion()),
                        LogVar.with("datacenter", this.session.getAxonConnection().getActiveDataCenter().getName()),
                        LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
                        LogVar.with("producer", this), LogVar.with("destination", getDestinationName(this.destination)),
                        LogVar.with("exception", errMsg));
                // The initialized flag stays false on this path, so the next call runs the whole
                // creation loop again.
                throw new javax.jms.IllegalStateException(errMsg.toString());
            }

            //Set the initialized to be true.
            this.initialized = true;
        }
    }

    final UUID getId() {
        return id;
    }

    /**
     * Invalidates the producer.
     */
    @Override
    public final void invalidate() {
        // Only the flag changes; native producers stay open until close or reInit.
        this.valid = false;
    }

    /**
     * Determines if the producer is valid.
     *
     * @return true if the producer is valid.
     */
    @Override
    public final boolean isValid() {
        //the producer is valid if it has a valid flag set to true and it has no been closed.
        return (this.valid && !this.closed);
    }

    /**
     * Since a provider typically allocates significant resources for a
     * MessageProducer,
     * clients should close them when not needed. this method corresponds to
     * the Producer.close method in the native implementation.
     *
     * @throws JMSException Exception if the producer fails to close.
     */
    @Override
    public final void close() throws JMSException {

        //close the native producer objects.
        for (Map.Entry<NativeSessionWrapper, MessageProducer> entry : this.nativeMessageProducers.entrySet()) {
            // Each native producer is closed on its own, so one failure does not stop the others
            // from being closed.
            try {
                entry.getValue().close();
                LOG.debugPrintf("maas.version.datacenter.server.connection.session.producer.close",
                    LogVar.with("version", session.getAxonConfiguration().getVersion()),
                    LogVar.with("datacenter", entry.getKey().getNativeConnectionWrapper().getDataCenterName()),
                    LogVar.with("server", entry.getKey().getNativeConnectionWrapper().getConnectionName()),
                    LogVar.with("connection", this.session.getAxonConnection()),
                    LogVar.with("session", this.session), LogVar.with("producer", this));
                
            } catch (JMSException e) {
                LOG.warn("Unable to close a message producer, this is probably due to a connection issue.",
                    LogVar.with("version", session.getAxonConfiguration().getVersion()),
                    LogVar.with("datacenter",entry.getKey().getNativeConnectionWrapper().getDataCenterName()),
                    LogVar.with("server",entry.getKey().getNativeConnectionWrapper().getConnectionName()),
                    LogVar.with("connection",this.session.getAxonConnection()), LogVar.with("session", this.session),
                    LogVar.with("producer", this), LogVar.with("exception", e.getMessage()));
                LOG.debugPrintf("Unable to close a message producer, this is probably due to a connection issue.", e);
            }
        }

        // The map is cleared even when some closes failed, so the failed producers are not tried
        // again and the entries are dropped.
        this.nativeMessageProducers.clear();

        //remove this producer from the list of active producers for this session.
        this.session.removeMessageProducer(this.id);

        // Set last, after deregistering from the session. Once set, sendInternal rejects every
        // send with an IllegalStateException and isValid returns false.
        this.closed = true;
    }


    public final int getDeliveryMode() throws JMSException {
        return this.deliveryMode;
    }

    public final void setDeliveryMode(int deliveryMode) throws JMSException {
        // Stores whatever MessageUtils.validateDeliveryMode returns for the given value; nothing
        // is pushed to the native producers, because the mode goes with each send call.
        this.deliveryMode = MessageUtils.validateDeliveryMode(deliveryMode);
    }

    public final Destination getDestination() throws JMSException {
        return this.destination;
    }

    public final boolean getDisableMessageID() throws JMSException {
        return this.disableMessageID;
    }

    public final void setDisableMessageID(boolean disableMessageID) throws JMSException {
        this.disableMessageID = disableMessageID;
    }

    public final boolean getDisableMessageTimestamp() throws JMSException {
        return this.disableMessageTimestamp;
    }

    public final void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws JMSException {
        this.disableMessageTimestamp = disableMessageTimestamp;
    }

    public final int getPriority() throws JMSException {
        return this.priority;
    }

    public final void setPriority(int priority) throws JMSException {
        // Same as the delivery mode: the validated value is applied per send and is not set on the
        // native producers.
        this.priority = MessageUtils.validatePriority(priority);
    }

    public final long getTimeToLive() throws JMSException {
        return this.timeToLive;
    }

    public final void setTimeToLive(long timeToLive) throws JMSException {
        // No range check is done here; 0 is passed through as the producer default, which JMS
        // treats as unlimited.
        this.timeToLive = timeToLive;
    }

    public final void send(Message message) throws JMSException {

        // A fresh counter for each public send call; it is shared by all recursive retries within
        // that call, which bounds how many servers are tried.
        final AtomicInteger serverCount = new AtomicInteger(0);

        try {
            // A failed check is logged with the producer's own destination and then rethrown
            // unchanged, so the caller receives the original InvalidDestinationException.
            DestinationUtils.validateDestinationIsNotNull(this.destination);
        } catch (InvalidDestinationException inve) {
            LOG.error("Destination not specified for the message producer to send message",
                LogVar.with("version", session.getAxonConfiguration().getVersion()),
                LogVar.with("datacenter", this.session.getAxonConnection().getActiveDataCenter().getName()),
                LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
                LogVar.with("producer", this), LogVar.with("destination", getDestinationName(this.destination)),
                LogVar.with("exception", inve));
            
            throw inve;
        }

        //send the message using the parent destination.
        this.sendInternal(this.destination, message, this.deliveryMode, this.priority, this.timeToLive, serverCount);
    }

    public final void send(final Destination destination, final Message message) throws JMSException {

        // Same per-call retry counter as the other send overloads.
        final AtomicInteger serverCount = new AtomicInteger(0);

        try {
            // This check is made against the producer's own destination, not the argument; the
            // argument is only used for logging and for the send itself.
            DestinationUtils.validateDestinationIsNull(this.destination);
        } catch (InvalidDestinationException inve) {
            LOG.error("Destination already specified for the message producer",
            		LogVar.with("version", session.getAxonConfiguration().getVersion()),
            		LogVar.with("datacenter", this.session.getAxonConnection().getActiveDataCenter().getName()),
            		LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
            		LogVar.with("producer", this), LogVar.with("destination", getDestinationName(destination)),
            		LogVar.with("exception", inve));
            
            throw inve;
        }

        //send the message using the given destination.
        this.sendInternal(destination, message, this.deliveryMode, this.priority, this.timeToLive, serverCount);
    }

    public final void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {

        // Explicit delivery mode, priority and time to live are passed straight through without
        // going through the validating setters.
        final AtomicInteger serverCount = new AtomicInteger(0);

        try {
            DestinationUtils.validateDestinationIsNotNull(this.destination);
        } catch (InvalidDestinationException inve) {
            LOG.error("Destination not specified for the message producer to send message",
            		LogVar.with("version", session.getAxonConfiguration().getVersion()),
            		LogVar.with("datacenter", this.session.getAxonConnection().getActiveDataCenter().getName()),
            		LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
            		LogVar.with("producer", this), LogVar.with("destination", getDestinationName(this.destination)),
            		LogVar.with("exception", inve));
            
            throw inve;
        }

        //send the message using the parent destination.
        this.sendInternal(this.destination, message, deliveryMode, priority, timeToLive, serverCount);
    }

    public final void send(final Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {

        // Per-call retry counter, shared by the retries below.
        final AtomicInteger serverCount = new AtomicInteger(0);

        try {
            DestinationUtils.validateDestinationIsNull(this.destination);
        } catch (InvalidDestinationException inve) {
            LOG.error("Destination already specified for the message producer",
            		LogVar.with("version", session.getAxonConfiguration().getVersion()),
            		LogVar.with("datacenter", this.session.getAxonConnection().getActiveDataCenter().getName()),
            		LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
            		LogVar.with("producer", this), LogVar.with("destination", getDestinationName(destination)),
            		LogVar.with("exception", inve));
            
            throw inve;
        }

        //send the message using the given destination.
        this.sendInternal(destination, message, deliveryMode, priority, timeToLive, serverCount);
    }

    /**
     * Private method used by all send operations. Gets the actual native destination represented 'destination'.
     * given a native session.
     *
     * @param session     Native (provider specific) session object.
     * @param destination This is one of the id of the of the destination (queue or topic) that the user has subscribed to earlier.
     * @return Native (provider specific) Destination object.
     */
    private Destination getNativeDestination(final Session session, final Destination destination) throws JMSException {

        //create and return the destination object.
        if (destination instanceof Queue) {
            // The provider-neutral destination is turned into the native session's own object by
            // name. Anything that is not a Queue is cast to Topic, so another Destination type
            // fails with a ClassCastException.
            return session.createQueue(((Queue) destination).getQueueName());
        } else {
            return session.createTopic(((Topic) destination).getTopicName());
        }
    }

    /**
     * Register statistics on a per native message producer basis on a per destination and per message basis.
     *
     * @param nsw         Native session wrapper
     * @param destination AxonJMS destination represented as a queue or topic.
     * @param timeTaken   The amount of time it took to send the message.
     * @throws JMSException Exception if something fails in the metrics registry of if the connection fails to stabilze.
     */
    private void handleStats(NativeSessionWrapper nsw, Destination destination, long timeTaken) throws JMSException {

        //if statistics is not enabled don't bother doing anything related to it.
        if (this.session.getAxonConfiguration().isStatisticsEnabled()) {

            //get the producer stats for the connection factory.
            ConnectionFactoryStatistics cfs = this.session.getAxonConfiguration().getConnectionFactoryStatistics();

            //update the stats.
            String destinationName = (destination instanceof Queue ? ((Queue) destination).getQueueName() : ((Topic) destination).getTopicName());
            // Statistics are keyed by the connection's active data center, not by the data center
            // of the native session that carried the send.
            String dcName = this.session.getAxonConnection().getActiveDataCenter().getName();
            String cnName = nsw.getNativeConnectionWrapper().getConnectionName();

            // The destination name is wrapped in brackets to form the metric key; for example,
            // queue orders gives the key part [orders].
            cfs.getMeter(dcName, cnName, ConnectionFactoryStatistics.buildName(destinationName), PRODUCED, "meter").mark();
            // The count histogram receives 1 per attempt, so it counts failed attempts as well as
            // successful ones.
            cfs.getHistogram(dcName, cnName, ConnectionFactoryStatistics.buildName(destinationName), PRODUCED, "histogram", "count").update(1);

            // -1 marks a failed send. It is recorded in the meter and count but kept out of the
            // timing histogram. A successful send is timed in nanoseconds, so 2.5 ms is recorded
            // as 2500000.
            if (timeTaken != -1) {
                cfs.getHistogram(dcName, cnName, ConnectionFactoryStatistics.buildName(destinationName), PRODUCED, "histogram", "time").update(timeTaken);
            }
        }

    }

    /**
     * <p>Close and Re init the native message Producers.</p>
     * <p/>
     * <p>Closes all native producers, removes all entries and creates them again through init.</p>
     *
     * @throws JMSException Exception if the producer fails to get initialized again.
     */
    final synchronized void reInit() throws JMSException {

        //first mark it as dirty.
        this.initialized = false;

        //close the native producer objects.
        for (MessageProducer mp : this.nativeMessageProducers.values()) {

            // Close failures are only logged at debug level, because every producer is replaced
            // right after.
            try {
                // Runs with the producer locked, but init itself is not synchronized, so a
                // concurrent init through sendInternal is not excluded by this lock.
                mp.close();
            } catch (JMSException e) {
                LOG.debugPrintf("Failed to close the message producer.", e);
            }
        }

        //Clear the producer map.
        this.nativeMessageProducers.clear();

        //call onto regular init.
        this.init();
    }

    /**
     * Internal send method used by all the above send methods to send messages.
     *
     * @param destination Axon JMS destination (that is Topic or Queue).
     * @param message     Message to be sent.
     * @param deliveryMode Producer's delivery mode.
     * @param priority     Producer's priority.
     * @param timeToLive   Producer's time to live.
     * @param serverCount  Number of servers that we have attempted to connect create session on
     * @throws JMSException Exception when the message send fails.
     */
    private void sendInternal(final Destination destination, Message message, int deliveryMode, int priority, long timeToLive, AtomicInteger serverCount) throws JMSException {

    	//Check correlationID
    	checkCorrelationID(message);

        // Mark the Transaction ID value as appropriate.
        addTransactionID(message);


        // Correlation and transaction IDs are already added before this check, so a send on a
        // closed producer can still change the message before it is rejected.
        if (!this.closed) {

            //initialize this producer.
            this.init();

            //Mark this thread as one that directly uses native sessions.
            if (!session.getSessionContext().getTransactedLock() && session.getSessionContext().getFirstAvailableLock() &&
                session.getSessionContext() instanceof AxonTransactionalContext) {
                // Marks a transactional context as pinned to native sessions on first use. From
                // then on, send failures are thrown to the caller instead of being retried on
                // another server.
                session.getSessionContext().setTransactedLock(true);
            }

            //get a list of active native session wrappers.
            final List<NativeSessionWrapper> sessionWrappers = this.session.getSessionContext().getNextSession();

            //The next session should never be empty.
            if (sessionWrappers.isEmpty()) {
                // Reached when the session context has no native session to offer, even after its
                // own attempt to reconnect.
                throw new javax.jms.IllegalStateException("Unable to connect to any native session wrappers.");
            }


            //for each native session, get the native producer and send the native message.
            for (NativeSessionWrapper sessionWrapper : sessionWrappers) {

                try {

                    // Producers are looked up by session wrapper, so a wrapper created after the
                    // last init has no entry yet.
                    LOG.debugPrintf("Send using session: %s.", sessionWrapper.getId());

                    // because the reInit method clears this map, null value can occur 
                    MessageProducer messageProducer = this.nativeMessageProducers.get(sessionWrapper);

                    //If the session does not already exist, then reinit and retry.
                    if (messageProducer == null) {

                        // All native producers are rebuilt from the current active sessions, and
                        // then the lookup is repeated once.
                        this.reInit();

                        // If the rebuild does not include this wrapper, the value can still be
                        // null; the send then fails with a JMSException, which the handlers below
                        // retry on another session.
                        messageProducer = this.nativeMessageProducers.get(sessionWrapper);
                        if (messageProducer == null) {
                            throw new javax.jms.IllegalStateException("No native producer for the session.");
                        }
                    }

                    // Adapt the message - from the generic before sending across the wire.
                    Message nativeMessage = MessageUtils.adapt(message, sessionWrapper);

                    //set the message.
                    if (this.session.getTransacted()) // if session is a transacted session, register the message, if not just send, adding is performance overhead.
                    {

                        //mark the messages that the messages are yet to be sent or consumed in the context of the call.
                        ((IAxonMessage) message).setNativeMessage(nativeMessage);
                        // In a transacted session the message carries its native copy and
                        // destination, so it can be sent again later through resendMessages with
                        // its own JMSDestination.
                        message.setJMSDestination(destination);

                        //When the message has to be sent or consumed register the message with the sessionContext.
                        this.session.getSessionContext().registerMessage(sessionWrapper, message);
                    }


                    //send the message.
                    long startTime = System.nanoTime();
                    LOG.debugPrintf("maas.version.datacenter.server.connection.session.producer.send", LogVar.with("version", session.getAxonConfiguration().getVersion()),
                            LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper().getDataCenterName()),
                            LogVar.with("server", sessionWrapper.getNativeConnectionWrapper().getConnectionName()),
                            LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
                            LogVar.with("producer", this), LogVar.with("destination", getDestinationName(destination)));
                    
                    // The per-call delivery mode, priority and time to live are passed on each
                    // send, so the producer defaults are never stored in the native producer.
                    messageProducer.send(this.getNativeDestination(sessionWrapper, destination), nativeMessage, deliveryMode, priority, timeToLive);
                    long endTime = System.nanoTime();

                    //get time taken for a send and send it to metrics if stats is enabled.
                    if (this.session.getAxonConfiguration().isStatisticsEnabled()) {
                        // Elapsed time is in nanoseconds, taken from System.nanoTime before and
                        // after the native send only; adapting the message is not included.
                        this.handleStats(sessionWrapper, destination, (endTime - startTime));
                    }

                    //mark the thread as done using a sessionWrapper.
                    session.getSessionContext().setFirstAvailableLock(true);

                    LOG.debugPrintf("maas.version.datacenter.server.connection.session.producer.send", LogVar.with("version", session.getAxonConfiguration().getVersion()),
                            LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper().getDataCenterName()),
                            LogVar.with("server", sessionWrapper.getNativeConnectionWrapper().getConnectionName()),
                            LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
                            LogVar.with("producer", this), LogVar.with("destination", getDestinationName(destination)));

                } catch (ResourceAllocationException rae) {

                    //log stats that the send failed.
                    if (this.session.getAxonConfiguration().isStatisticsEnabled()) {
                        // Records the failed attempt with no timing before another server is
                        // tried.
                        this.handleStats(sessionWrapper, destination, -1);
                    }

                    LOG.warn("Unable to allocate resources for the request, trying another server.",
                        LogVar.with("version", session.getAxonConfiguration().getVersion()),
                        LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper().getDataCenterName()),
                        LogVar.with("server",sessionWrapper.getNativeConnectionWrapper().getConnectionName()),
                        LogVar.with("connection", this.session.getAxonConnection()), LogVar.with("session", this.session),
                        LogVar.with("producer", this), LogVar.with("destination", getDestinationName(destination)),
                        LogVar.with("exception", rae.getMessage()));
                    
                    LOG.debugPrintf("Unable to allocate resources for the request, trying another server.", rae);

                    // Each failed server adds one to the counter shared across the recursion. When
                    // it reaches the number of active sessions, every server has been tried and the
                    // send stops, also when that number shrank during the retries.
                    serverCount.incrementAndGet();
                    if (serverCount.get() >= this.session.getSessionContext().getActiveSessions().size()) {
                        throw new ResourceAllocationException("Unable to send to any server. please see logs for more details. Root Cause:" + rae.getClass().getName() + ":" + rae.getMessage());
                    }
                    // Retries by recursion. The whole send starts again through getNextSession,
                    // which may pick another wrapper. After it returns, the loop still goes on to
                    // any remaining wrappers in the list.
                    this.sendInternal(destination, message, deliveryMode, priority, timeToLive, serverCount);
                } catch (JMSException e) {

                    //if the destination is invalid, log it.
                    if (e instanceof InvalidDestinationException) {
                        LOG.warn("Invalid destination.",
                            LogVar.with("version", session.getAxonConfiguration().getVersion()),
                            LogVar.with("datacenter", sessionWrapper.getNativeConnectionWrapper().getDataCenterName()),
                            LogVar.with("server", sessionWrapper.getNativeConnectionWrapper().getConnectionName()),
                            LogVar.with("connection", this.session.getAxonConnection()),
                            LogVar.with("session", this.session), LogVar.with("producer", this),
                            LogVar.with("destination", getDestinationName(destination)),
                            LogVar.with("exception", e.getMessage()));
                        LOG.debugPrintf("Invalid destination.", e);
                    }

                    //There is no recovery for failures in the transacted context, throw the exception to the application.
                    if (session.getSessionContext().getTransactedLock()) {
                        LOG.error("An exception has occured while trying to send through transacted session",
                            LogVar.with("exception", e));
                        
                        //log stats that the send failed.
                        if (this.session.getAxonConfiguration().isStatisticsEnabled()) {
                            this.handleStats(sessionWrapper, destination, -1);
                        }

                        throw new AxonJMSException("Unable to send to any server for a transacted session. please see logs for more details. Root Cause:" + e.getClass().getName() + ":" + e.getMessage(), e);
                    }

                    // If code reached here we have a transient issue with the connection, try a couple of sessions out.

                    //log stats that the send failed.
                    if (this.session.getAxonConfiguration().isStatisticsEnabled()) {
                        this.handleStats(sessionWrapper, destination, -1);
                    }

                    // Counts the failed server for a non-transacted send before deciding whether
                    // another retry is allowed.
                    serverCount.incrementAndGet();

                    // none of the connection was a success throw exception and return.
                    if (serverCount.get() >= session.getSessionContext().getActiveSessions().size()) {
                        throw new AxonJMSException("Unable to send to any server. please see logs for more details. Root Cause:" + e.getClass().getName() + ":" + e.getMessage(), e);
                    }

                    LOG.error("An exception has occured while trying to send, attempting to send through another native producer",
                        LogVar.with("exception", e));
                        
                    // Retries through a fresh getNextSession, with the same counter carried
                    // forward.
                    this.sendInternal(destination, message, deliveryMode, priority, timeToLive, serverCount);
                }
            }
        } else {
            throw new javax.jms.IllegalStateException("Unable to send messages on a closed message producer.");
        }
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * Helper method to get the name of a destination.
     *
     * @param d Either an axon queue or axon topic that the call is made against.
     * @return String name of the destination.
     * @throws JMSException Exception if an invalid destination object is passed in.
     */
    private String getDestinationName(Destination d) throws JMSException {

        if (d != null) {
            if (d instanceof Queue) {
                // A null destination gives a null name in logs instead of an exception.
                return ((Queue) d).getQueueName();
            } else {
                // Same cast rule as getNativeDestination: any destination that is not a Queue is
                // treated as a Topic.
                return ((Topic) d).getTopicName();
            }
        }

        return null;
    }

    private void checkCorrelationID(Message message) {
		String correlationID = null;
		try {
			
			// If the correlation ID cannot be read it stays null and counts as missing, so a
			// generated one may replace a value that could not be read.
			correlationID = message.getJMSCorrelationID();
			
		} catch (JMSException jmse) {
			LOG.debugPrintf("Failed to get the correlation id.",jmse);
		}
		
		try {
			//get the correlation ID from the connection factory as it has it in the config.
			if (this.session.getAxonConfiguration().getConnectionPolicy().getSetCorrelationID()) {

				//check if a message correlation ID is set and generate and set a correlation ID for it.
				if (correlationID == null || correlationID.trim().length() == 0) {

					//generate a correlation ID for the transaction.
					correlationID = UUID.randomUUID().toString();

					//set the correlation id for the transaction.
					message.setJMSCorrelationID(correlationID);
				}
			}
		}catch(JMSException jmse) {
			// Failure to set the ID is logged and the send goes on without one.
			LOG.warn("Failed to set correlation id automatically",LogVar.with("exception", jmse));
		}

	}

    private void addTransactionID(Message message) throws JMSException {

    	try {

    		// Looked up by reflection, so this module does not need the logging client at compile
    		// time. When the class is absent, the transaction ID is skipped quietly at debug
    		// level.
    		Class<?> clz = Class.forName("com.miroro.platform.logging.client.type.TransactionLogger");
    		Method getGUIDMethod = clz.getDeclaredMethod("getGUID");
    		// getGUID is called with the Class object as receiver; for a static method the
    		// receiver is ignored.
    		Object idObj = getGUIDMethod.invoke(clz);

    		Method txIDMethod = idObj.getClass().getDeclaredMethod("getCurrentTransactionID");
    		String txID = (String)txIDMethod.invoke(idObj);

    		// A null ID and the value "0-0-0" are both treated as no transaction, and no property
    		// is added.
    		if(txID != null && !"0-0-0".equals(txID)) {
    			message.setStringProperty("TransactionID",txID);
    		}

    	} catch(ClassNotFoundException cnfe) {
    		LOG.debugPrintf("Class not found.",cnfe);
    	} catch(Exception ex) {
    		// Any other reflection or property failure is logged and does not stop the send.
    		LOG.warn("Fail to set transaction id in message",LogVar.with("exception", ex));
    	}

    }

    @Override
    public String toString() {
        return this.id.toString();
    }

    void resendMessages(List<Message> messages, NativeSessionWrapper nativeSession) throws JMSException {
        // Uses the native producer already stored for this session; nothing is recreated here.
        MessageProducer mp = this.nativeMessageProducers.get(nativeSession);

        for (Message message : messages) {

            // Each message goes to the destination stored on it, which the transacted send path
            // sets before registering the message.
            Destination msgDest = message.getJMSDestination();
            // Uses the two-argument send, so the native producer's own defaults apply rather than
            // this producer's delivery mode, priority and time to live.
            mp.send(msgDest, message);

        }
    }

	@Override
	public void send(Message message, CompletionListener completionListener) throws JMSException {
	}

	@Override
	public void send(Destination destination, Message message, CompletionListener completionListener)
			throws JMSException {
	}

	@Override
	public void send(Message message, int deliveryMode, int priority, long timeToLive,
			CompletionListener completionListener) throws JMSException {
	}

	@Override
	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive,
			CompletionListener completionListener) throws JMSException {
	}

	@Override
	public void setDeliveryDelay(long deliveryDelay) throws JMSException {
		
		// The value is stored before the native producers are updated, so it is kept even if a
		// native call below fails.
		this.deliveryDelay = deliveryDelay;
		
		if(null != this.nativeMessageProducers && null != this.nativeMessageProducers.values()) {
			
			//apply the delay to the native producer objects.
            for (MessageProducer mp : this.nativeMessageProducers.values()) {

                try {
                	// Applied to the native producers that exist now; init gives it to those
                	// created later.
                	mp.setDeliveryDelay(this.deliveryDelay);
                } catch (JMSException e) {
                    LOG.warn("Failed to set the delivery delay for producer",e);
                    // The first failure is rethrown, so producers later in the map keep their
                    // previous delay.
                    throw e;
                }
            }
		} else {
			JMSException e = new JMSException("Cannot set delivery delay for invalid producer");
			LOG.warn("Failed to set the delivery delay for producer",e);
			throw e;
		}
	}

	@SuppressWarnings("javadoc")
	public long getDeliveryDelay() throws JMSException {
		return this.deliveryDelay;
	}

   
}
