package com.miroro.axon.jms;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * 
 * AxonJMSContext.
 * 
 * 
 * A class that facilitate to create JMS objects. All necessary objects can be
 * created from this class itself. The objects created from a context share
 * the same AxonConnection object.
 * 
 * The private constructor is called when creating a JMSContext from a JMSContext.
 * It gets the same connection object passed to the previous JMSContext.
 * In this way, all the JMSContexts can share it.
 * 
 * 
 *
 */

public class AxonJMSContext implements JMSContext {

	/**
	 * Shared by every context instance; each log line also carries the connection and session of
	 * the instance that logged it.
	 */
	private static final Logger LOG = Logger.Factory.getLogger();
	
	// Session mode
	private int sessionMode = Session.AUTO_ACKNOWLEDGE;
	// Parent connection
	private AxonConnection connection;
	// Parent session	
	private AxonSession session;	
	// Auto start the connection	
	private boolean autoStart = true;
	// Whether or not the context is closed.	
	private final AtomicBoolean closed = new AtomicBoolean(false);	
	// ClientID
	private String clientID = null;
	
	/**
	 * Constructs a context based on connection factory
	 * @param connectionFactory
	 */
	public AxonJMSContext(AxonConnectionFactory connectionFactory) {

		// Each public constructor opens its own connection and one session on it. Contexts made
		// later through createContext reuse this connection.
		try {
			// Create a connection based on the connection factory
			this.connection = new AxonConnection(connectionFactory);
			// Create a session from the connection
			this.session = (AxonSession) connection.createSession();

		} catch (JMSException jmse) {
			// Checked JMSException is turned into the unchecked JMSRuntimeException that the
			// JMSContext API uses. Only the message text is carried over, not the cause.
			logError("Not able to create JMSContext.", jmse);
			closeOpenedConnection();
			throw new JMSRuntimeException("Not able to create JMSContext. " + jmse.getMessage());
		}
	}
	
	/**
	 * Constructs a context based on connection factory, username and password
	 * @param connectionFactory
	 * @param userName
	 * @param password
	 */
	public AxonJMSContext(AxonConnectionFactory connectionFactory, String userName, String password) {

		try {
			// Create a connection based on the connection factory
			this.connection = new AxonConnection(connectionFactory, userName, password);
			// Create a session from the connection
			this.session = (AxonSession) connection.createSession();

		} catch (JMSException jmse) {
			logError("Not able to create JMSContext.", jmse);
			closeOpenedConnection();
			throw new JMSRuntimeException("Not able to create JMSContext. " + jmse.getMessage());
		}
	}	

	/**
	 * Constructs a context based on connection factory with session mode
	 * @param connectionFactory
	 * @param sessionMode
	 */
	public AxonJMSContext(AxonConnectionFactory connectionFactory, int sessionMode) {

		try {
			// Create a connection based on the connection factory
			this.connection = new AxonConnection(connectionFactory);
			// The requested mode is kept in the field even when the session below is created with
			// a different acknowledge mode.
			this.sessionMode = sessionMode;			
			
			// SESSION_TRANSACTED is not passed on as an acknowledge mode. The session is opened as
			// transacted with AUTO_ACKNOWLEDGE, so commit and rollback work on it.
			if (this.sessionMode == Session.SESSION_TRANSACTED) {
				// Transacted indicates whether to commit or rollback, does transaction.
				// If the sessionMode is transacted, acknowledge is ignored.
				// Session mode is simulated as AUTO_ACKNOWLEDGE
				this.session = (AxonSession) this.connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			} else {
				// Any other value goes straight to the connection, which decides whether the mode
				// is valid.
				this.session = (AxonSession) this.connection.createSession(sessionMode);
			}

		} catch (JMSException jmse) {
			logError("Not able to create JMSContext.", jmse);
			closeOpenedConnection();
			throw new JMSRuntimeException("Not able to create JMSContext. " + jmse.getMessage());
		}
		
	}
	
	/**
	 * Constructs a context based on connection factory, username and password with session mode
	 * @param connectionFactory
	 * @param userName
	 * @param password
	 * @param sessionMode
	 */
	public AxonJMSContext(AxonConnectionFactory connectionFactory, String userName, String password, int sessionMode) {

		try {
			// Create a connection based on the connection factory
			this.connection = new AxonConnection(connectionFactory, userName, password);
			this.sessionMode = sessionMode;			
			
			// Same transacted mapping as the constructor without credentials.
			if (sessionMode == Session.SESSION_TRANSACTED) {
				// Transacted indicates whether to commit or rollback, does transaction.
				// If the sessionMode is transacted, acknowledge is ignored.
				// Session mode is simulated as AUTO_ACKNOWLEDGE
				this.session = (AxonSession) this.connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			} else {
				this.session = (AxonSession) this.connection.createSession(sessionMode);
			}

		} catch (JMSException jmse) {
			logError("Not able to create JMSContext.", jmse);
			closeOpenedConnection();
			throw new JMSRuntimeException("Not able to create JMSContext. " + jmse.getMessage());
		}
	}	
	/**
	 * A constructor indicated by private modifier.
	 * When a context is created by itself, this constructor is called
	 * @param connection
	 * @param sessionMode
	 * @see createContext()
	 */
	private AxonJMSContext(AxonConnection connection, int sessionMode) {

		// Used only by createContext. The connection is shared rather than copied, so stopping or
		// starting any context that uses it affects all of them; it closes with the last of them.
		try {
			this.connection = connection;
			this.sessionMode = sessionMode;			
			
			// Same transacted mapping as the public constructors. The new session is separate from
			// the parent's session, even though the connection is shared.
			if (sessionMode == Session.SESSION_TRANSACTED) {
				// Transacted indicates whether to commit or rollback, does transaction.
				// If the sessionMode is transacted, acknowledge is ignored.
				// Session mode is simulated as AUTO_ACKNOWLEDGE
				this.session = (AxonSession) this.connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
			} else {
				this.session = (AxonSession) this.connection.createSession(sessionMode);
			}

		} catch (JMSException jmse) {
			logError("Not able to create JMSContext.", jmse);
			throw new JMSRuntimeException("Not able to create JMSContext. " + jmse.getMessage());
		}
	}	

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSContext createContext(int sessionMode) {
		
		try {
			// A closed context cannot create children. The closed check throws a checked
			// exception, which the catch below turns into JMSRuntimeException.
			this.handleClosed();
			return new AxonJMSContext(this.connection, sessionMode);

		} catch (JMSException jmse) {
			logError("Not able to create JMSContext.", jmse);
			throw new JMSRuntimeException("Not able to create JMSContext. " + jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSProducer createProducer() {
		
		try {
			this.handleClosed();
			// The producer is bound to this context's session, so it shares that session's
			// transaction.
			return new AxonJMSProducer(this.session);
		} catch (JMSException jmse) {
			logError("Unable to create JMSProduer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public String getClientID() {

		// Returns the cached value with no closed check. It stays null until setClientID is
		// called.
		return this.clientID;
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void setClientID(String clientID) {
		
		try {
			this.handleClosed();
			// The field is assigned after the connection call, so an ID that the connection rejects
			// is not kept.
			this.connection.setClientID(clientID);
			this.clientID = clientID;
		} catch (JMSException jmse) {
			logWarn("Unable to set client ID.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public ConnectionMetaData getMetaData() {
		
		try {
			this.handleClosed();
			return this.connection.getMetaData();
		} catch (JMSException jmse) {
			logWarn("Unable to get metadata.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public ExceptionListener getExceptionListener() {

		try {
			this.handleClosed();
			return this.connection.getExceptionListener();
		} catch (JMSException jmse) {
			logWarn("Unable to set exception listener.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void setExceptionListener(ExceptionListener listener) {
		
		try {
			this.handleClosed();
			this.connection.setExceptionListener(listener);
		} catch (JMSException jmse) {
			logError("Unable to set client ID.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}	
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void start() {
		
		try {
			this.handleClosed();
			// Starts the connection shared with every context made from this one.
			this.connection.start();
		} catch (JMSException jmse) {
			logError("Unable to start.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void stop() {
		
		try {
			this.handleClosed();
			// Stops delivery for every context that shares this connection.
			this.connection.stop();
		} catch (JMSException jmse) {
			logError("Unable to stop.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void setAutoStart(boolean autoStart) {

		// Only read when a consumer is created. Changing it does not start or stop an existing
		// connection, and it is not checked against the closed flag.
		this.autoStart = autoStart;
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public boolean getAutoStart() {

		return this.autoStart;
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void close() {
		
		try {
			// A second close on the same context does nothing.
			if (this.closed.get()) {
				return;
			}
			// Closes this context's session; the shared connection closes with the last context
			// that uses it.
			this.session.close();
			if (this.connection.getTotalSessions() == 0) {
				this.connection.close();
			}
			// Set only after the close ends without error. If close fails, the context still counts
			// as open and may be closed again.
			this.closed.set(true);
		} catch (JMSException jmse) {
			logError("Unable to close.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public BytesMessage createBytesMessage() {
		
		try {
			this.handleClosed();
			return this.session.createBytesMessage();
		} catch (JMSException jmse) {
			logError("Unable to create bytes message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public MapMessage createMapMessage() {
		
		try {
			this.handleClosed();
			return this.session.createMapMessage();
		} catch (JMSException jmse) {
			logError("Unable to create map message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public Message createMessage() {
		
		try {
			this.handleClosed();
			return this.session.createMessage();
		} catch (JMSException jmse) {
			logError("Unable to create message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public ObjectMessage createObjectMessage() {

		try {
			this.handleClosed();
			return this.session.createObjectMessage();
		} catch (JMSException jmse) {
			logError("Unable to create object message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public ObjectMessage createObjectMessage(Serializable object) {
		
		try {
			this.handleClosed();
			// The message is created empty and then filled, so an error from setObject is reported
			// the same way as an error creating the message.
			ObjectMessage objmsg = this.session.createObjectMessage();
			objmsg.setObject(object);
			return objmsg;
		} catch (JMSException jmse) {
			logError("Unable to create object message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}			
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public StreamMessage createStreamMessage() {
		
		try {
			this.handleClosed();
			return this.session.createStreamMessage();
		} catch (JMSException jmse) {
			logError("Unable to create stream message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}	
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public TextMessage createTextMessage() {
		
		try {
			this.handleClosed();
			return this.session.createTextMessage();
		} catch (JMSException jmse) {
			logError("Unable to create text message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public TextMessage createTextMessage(String text) {
		
		try {
			this.handleClosed();
			// The text is set after creation; a null text is passed on unchanged to setText.
			TextMessage textMsg = this.session.createTextMessage();
			textMsg.setText(text);
			return textMsg;
		} catch (JMSException jmse) {
			logError("Unable to create text message.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}	
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public boolean getTransacted() {

		try {
			this.handleClosed();
			return this.session.getTransacted();
		} catch (JMSException jmse) {
			logWarn("Unable to get transacted status.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}				
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public int getSessionMode() {

		try {
			this.handleClosed();
			// Reports the session's acknowledge mode, not the sessionMode field given to the
			// constructor.
			return this.session.getAcknowledgeMode();
		} catch (JMSException jmse) {
			logWarn("Unable to get session mode.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void commit() {
		
		try {
			this.handleClosed();
			this.session.commit();
		} catch (JMSException jmse) {
			logError("Unable to commit.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void rollback() {
		
		try {
			this.handleClosed();
			this.session.rollback();
		} catch (JMSException jmse) {
			logError("Unable to roll back.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}					
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void recover() {
		
		try {
			this.handleClosed();
			this.session.recover();
		} catch (JMSException jmse) {
			logError("Unable to recover.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}	
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createConsumer(Destination destination) {

		try {
			this.handleClosed();
			// The consumer is built before the connection is started, so a consumer that fails to
			// build never triggers a start.
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, destination);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				// Starting here also starts delivery for every other context on the same
				// connection.
				this.connection.start();
			}
			
			return consumer;
		} catch (JMSException jmse) {
			logError("Unable to create the consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createConsumer(Destination destination, String messageSelector) {
		
		try {
			this.handleClosed();
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, destination, messageSelector);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create the consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) {
		
		try {
			this.handleClosed();
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, destination, messageSelector, noLocal);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create the consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public Queue createQueue(String queueName) {
		
		try {
			this.handleClosed();
			return this.session.createQueue(queueName);
		} catch (JMSException jmse) {
			logError("Unable to create the queue.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public Topic createTopic(String topicName) {
		
		try {
			this.handleClosed();
			return this.session.createTopic(topicName);
		} catch (JMSException jmse) {
			logError("Unable to create the topic.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createDurableConsumer(Topic topic, String name) {

		try {
			this.handleClosed();
			// The two trailing flags are durable and then shared: true, false gives a durable
			// subscription that is not shared.
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, topic, name, true, false);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create the durable consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal) {
		
		try {
			this.handleClosed();
			// Argument order is messageSelector, noLocal, durable, shared.
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, topic, name, messageSelector, noLocal, true, false);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create durable consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createSharedDurableConsumer(Topic topic, String name) {
		
		try {
			this.handleClosed();
			// true, true gives a shared durable subscription.
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, topic, name, true, true);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create the shared durable consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector) {
		
		try {
			this.handleClosed();
			// noLocal is always false for shared subscriptions; the last two flags mark it durable
			// and shared.
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, topic, name, messageSelector, false, true, true);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create the shared durable consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}	
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createSharedConsumer(Topic topic, String name) {

		try {
			this.handleClosed();
			// false, true gives a shared subscription that is not durable.
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, topic, name, false, true);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create shared durable consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector) {
		
		try {
			this.handleClosed();
			// Shared and not durable, with noLocal fixed to false.
			AxonJMSConsumer consumer = new AxonJMSConsumer(this.session, topic, sharedSubscriptionName, messageSelector, false, false, true);
			
			// Start the connection if auto start is enabled.
			if (this.autoStart) {
				this.connection.start();
			}
			
			return consumer;

		} catch (JMSException jmse) {
			logError("Unable to create the shared consumer.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public QueueBrowser createBrowser(Queue queue) {
		
		try {
			this.handleClosed();
			return this.session.createBrowser(queue);
		} catch (JMSException jmse) {
			logError("Unable to create the queue browser.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public QueueBrowser createBrowser(Queue queue, String messageSelector) {
		
		try {
			this.handleClosed();
			return this.session.createBrowser(queue, messageSelector);
		} catch (JMSException jmse) {
			logError("Unable to create the queue browser.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public TemporaryQueue createTemporaryQueue() {
		
		try {
			this.handleClosed();
			return this.session.createTemporaryQueue();
		} catch (JMSException jmse) {
			logError("Unable to create the temporary queue.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
		
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public TemporaryTopic createTemporaryTopic() {
		
		try {
			this.handleClosed();
			return this.session.createTemporaryTopic();
		} catch (JMSException jmse) {
			logError("Unable to create temporary topic.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void unsubscribe(String name) {
		
		try {
			this.handleClosed();
			// Removes a durable subscription by name through this context's session.
			this.session.unsubscribe(name);
		} catch (JMSException jmse) {
			logError("Unable to unsubscribe.", jmse);
			throw new JMSRuntimeException(jmse.getMessage());
		}
	}

	/**
	 * Message used by acknowledge, which never succeeds.
	 */
	private static final String ERR_ACKNOWLEDGE_NOT_SUPPORTED
	= "Acknowledge for all messages are currently not supported.";
	
	/**
	 * Implementation of JMSContext
	 */
	@Override
	public void acknowledge() {
		
		// This method is not supported.
		throw new UnsupportedOperationException(ERR_ACKNOWLEDGE_NOT_SUPPORTED);
	}

	/**
	 * Closes the connection that a public constructor opened, when its session cannot be created.
	 */
	private void closeOpenedConnection() {
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (JMSException jmse) {
				logWarn("Unable to close.", jmse);
			}
		}
	}

	/**
	 * If a context is closed, client tries to operate on it, JMSException is thrown
	 * @throws JMSException
	 */
	final void handleClosed() throws JMSException {
		// Package-private and final so other classes in the package can run the same check. It
		// throws the checked JMSException, which every caller here wraps in JMSRuntimeException.
		if (this.closed.get()) {
			throw new JMSException("Illegal State, the current JMSContext is closed.");
		}
	}
	
	/**
	 * Helper method for saner error handling and logging
	 * @param errorMessage
	 * @param ex
	 */
	private void logError(String errorMessage, Exception ex) {
		
		// Gathers the configuration version, active data center, connection and session for the
		// log entry. Only the exception message is logged, not its stack.
		try {
			
			LOG.error(
					errorMessage, 
					LogVar.with("version", this.connection.getAxonConfiguration().getVersion()),
					LogVar.with("datacenter", this.connection.getActiveDataCenter().getName()),
					LogVar.with("connection", this.connection),
					LogVar.with("session", this.session),
					LogVar.with("exception", ex.getMessage()));
			
		} catch (JMSException jmse) {
			// If a JMSException occurs while gathering the log fields, it is logged at debug level
			// only. This way the caller still throws its own runtime exception for the first
			// error.
			LOG.debugPrintf("Failed to log.", jmse);
		}
	}
	
	/**
	 * Helper method for saner error handling and logging
	 * @param errorMessage
	 * @param ex
	 */
	private void logWarn(String errorMessage, Exception ex) {
		
		// Same fields as logError, at warn level, for read and configuration calls.
		try {
			
			LOG.warn(
					errorMessage, 
					LogVar.with("version", this.connection.getAxonConfiguration().getVersion()),
					LogVar.with("datacenter", this.connection.getActiveDataCenter().getName()),
					LogVar.with("connection", this.connection),
					LogVar.with("session", this.session),
					LogVar.with("exception", ex.getMessage()));
			
		} catch (JMSException jmse) {
			LOG.debugPrintf("Failed to log.", jmse);
		}
	}
	
}
