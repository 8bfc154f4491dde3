/*
 * Implements a JMS connection consumer on one session of its connection. The constructors store
 * the arguments; init checks them, then registers this object as listener on the destination,
 * durably when a subscription name is given. Each delivered message goes to the message dispatcher
 * of a server session taken from the pool, and that server session is then started. close closes
 * the listening session and drops every held reference.
 */
package com.miroro.axon.jms;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

public class AxonConnectionConsumer implements javax.jms.ConnectionConsumer, javax.jms.MessageListener {

	private static final Logger LOG = Logger.Factory.getLogger();
	private javax.jms.Connection connection;
    private javax.jms.Destination destination;
    private String messageSelector;
    private String subscriptionName;
    private ServerSessionPool serverSessionPool;
    private Integer maxMessages;
    private javax.jms.Session session;

    /**
     * Set only by close and read by isClosed.
     */
    private AtomicBoolean closed = new AtomicBoolean();
    
    public AxonConnectionConsumer(
            javax.jms.Connection connection,
            javax.jms.Destination destination,
            String messageSelector,
            javax.jms.ServerSessionPool serverSessionPool,
            int maxMessages) throws javax.jms.JMSException {

        this.connection = connection;
        this.destination = destination;
        this.messageSelector = messageSelector;
        this.serverSessionPool = serverSessionPool;
        this.maxMessages = maxMessages;
        init();
    }

    /**
     * Durable form: the non-null subscription name makes init create a durable subscriber on the
     * topic.
     */
    public AxonConnectionConsumer(
            javax.jms.Connection connection,
            javax.jms.Topic topic,
            String subscriptionName,
            String messageSelector,
            javax.jms.ServerSessionPool serverSessionPool,
            int maxMessages) throws javax.jms.JMSException {

        this.connection = connection;
        this.destination = topic;
        this.subscriptionName = subscriptionName;
        this.messageSelector = messageSelector;
        this.serverSessionPool = serverSessionPool;
        this.maxMessages = maxMessages;

        init();
    }
    private void init() throws javax.jms.JMSException {
        String destinationName = null;
        
        // All checks run before any session is opened; a destination that is neither queue nor
        // topic has no name and is refused by the blank-name check.
        if (destination == null) {
            throw new javax.jms.JMSException("destination name is null");
        }

        if (destination instanceof javax.jms.Queue) {
            destinationName = ((javax.jms.Queue) destination).getQueueName();
        } else if (destination instanceof javax.jms.Topic) {
            destinationName = ((javax.jms.Topic) destination).getTopicName();
        }

        if (destinationName == null || destinationName.trim().length() == 0) {
            throw new javax.jms.JMSException("destination name is not specified");
        }        
            
        if (serverSessionPool == null) {
            throw new javax.jms.JMSException("Server session pool is null");
        }

        // Values such as 0 or -1 are refused.
        if (maxMessages <= 0) {
            throw new javax.jms.JMSException("maxMessages must be > 0");
        }

        // The consumer that hands each message of the destination on to onMessage.
        this.session = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        // The plain constructor leaves subscriptionName null, so that path makes a non-durable
        // consumer; the false argument means messages published on this connection are not
        // filtered out.
        javax.jms.MessageConsumer consumer = subscriptionName == null
                ? session.createConsumer(destination, messageSelector)
                : session.createDurableSubscriber((javax.jms.Topic) destination, subscriptionName, messageSelector, false);
        consumer.setMessageListener(this);
    }
    public  void close() throws javax.jms.JMSException {
        // If the session close throws, the references are kept and closed stays false.
        this.session.close();
        this.connection = null;
        this.destination = null;
        this.messageSelector = null;
        this.subscriptionName = null;
        this.serverSessionPool = null;
        this.maxMessages = null;
        closed.set(true);
    }

    @Override
    public void onMessage(javax.jms.Message message) {
		try {
			// The pool's session must be an AxonSession, since the message goes straight to its
			// dispatcher before the server session is started.
			ServerSession serverSession = this.serverSessionPool.getServerSession();
			javax.jms.Session session = serverSession.getSession();
			((AxonSession) session).getSessionMessageDispatcher().accept(message);
			serverSession.start();
		} catch (javax.jms.JMSException e) {
			// JMS failures are only logged; the message is not passed back to the listening
			// session.
			LOG.warn("onMessage", new Object[] {LogVar.with("exception", e)});
		}
    }

	public  ServerSessionPool getServerSessionPool() throws javax.jms.JMSException {
        return this.serverSessionPool;
    }


    public  javax.jms.Connection getConnection() {
        return this.connection;
    }

    public  javax.jms.Destination getDestination() {
        return this.destination;
    }

    public  String getMessageSelector() {
        return this.messageSelector;
    }

    public  String getSubscriptionName() {
        return this.subscriptionName;
    }

    public  Integer getMaxMessages() {
        return this.maxMessages;
    }
    
    public boolean isClosed() {
        return this.closed.get();
    }

}
