/*
 * Adapts a session-created message producer to the simplified JMS producer API. Each send builds a
 * message of the body's kind from the session, stamps the stored properties and header values onto
 * it, and hands it to the wrapped producer with the destination given to that call. Delivery
 * settings pass straight through to the wrapped producer, while properties, correlation ID, type
 * and reply-to live in this object and are applied again at every send. A JMSException from the
 * session or producer is logged with connection details and rethrown as a JMSRuntimeException
 * holding only its message text.
 */
package com.miroro.axon.jms;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class AxonJMSProducer implements JMSProducer {
  private static final Logger LOG = Logger.Factory.getLogger();

  /**
   * Owning session: it creates the wrapped producer and every message body, and supplies the
   * connection details written to the log.
   */
  private AxonSession session;
  private Destination destination;
  /**
   * Receives every send and every delivery setting; this object keeps no delivery settings of its
   * own.
   */
  private AxonMessageProducer producer;

  /**
   * Hashtable rejects null keys and values, so setProperty with a null name or value throws
   * NullPointerException at once. Its key order is not insertion order, so properties reach each
   * message in no fixed order.
   */
  private Hashtable<String, Object> props = new Hashtable<String, Object>();

  /**
   * Correlation ID, type and reply-to, once set, are copied onto every message sent. The byte form
   * of the correlation ID is held only for its getter, since messages refuse it.
   */
  private byte[] jmsCorrelationIDAsBytes = null;
  private String jmsCorrelationID = null;
  private String jmsType = null;
  private Destination jmsReplyTo = null;

  /**
   * The wrapped producer is created here, so the session must be able to create producers when
   * this object is built.
   */
  protected AxonJMSProducer(AxonSession session, Destination destination) {
    this.session = session;
    this.destination = destination;

    // A null destination is passed on as is; each send method names its own destination.
    initialize();
  }

  protected AxonJMSProducer(AxonSession session) {
    this(session, null);
  }

  private void initialize() {
    try {
      // The cast requires the session to return an AxonMessageProducer; any other type fails with
      // ClassCastException, which the catch below does not handle.
      producer = (AxonMessageProducer) session.createProducer(destination);
    } catch (JMSException jmse) {
      logError("Unable to initialize.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }
  }

  @Override
  public JMSProducer send(Destination destination, Message message) {
    try {
      // Works on the caller's own message, so stored properties overwrite any of the same name
      // already on it, and the correlation ID, type and reply-to are set on it when they are
      // non-null here.
      modifyMessageProperties(message);
      producer.send(destination, message);
    } catch (JMSException jmse) {
      logError("Unable to send.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public JMSProducer send(Destination destination, String body) {
    try {
      TextMessage message = session.createTextMessage();
      modifyMessageProperties(message);
      message.setText(body);

      producer.send(destination, message);
    } catch (JMSException jmse) {
      logError("Unable to send.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public JMSProducer send(Destination destination, Map<String, Object> body) {
    try {
      MapMessage message = session.createMapMessage();

      // A null body map throws NullPointerException here. Each entry goes through setObject, so a
      // value the map message refuses stops the loop and nothing is sent.
      Iterator<Map.Entry<String, Object>> iter = body.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, Object> entry = iter.next();
        message.setObject(entry.getKey(), entry.getValue());
      }

      // Properties are stamped after the body here, but before send as in the other overloads, so
      // they still reach the message.
      modifyMessageProperties(message);

      producer.send(destination, message);
    } catch (JMSException jmse) {
      logError("Unable to send.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public JMSProducer send(Destination destination, byte[] body) {
    try {
      BytesMessage message = session.createBytesMessage();
      modifyMessageProperties(message);
      message.writeBytes(body);

      producer.send(destination, message);
    } catch (JMSException jmse) {
      logError("Unable to send.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public JMSProducer send(Destination destination, Serializable body) {
    try {
      ObjectMessage message = session.createObjectMessage();
      modifyMessageProperties(message);

      message.setObject(body);

      producer.send(destination, message);
    } catch (JMSException jmse) {
      logError("Unable to send.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public JMSProducer setDisableMessageID(boolean value) {
    try {
      producer.setDisableMessageID(value);
    } catch (JMSException jmse) {
      logError("Unable to set disableMessageID flag.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public boolean getDisableMessageID() {
    try {
      return producer.getDisableMessageID();
    } catch (JMSException jmse) {
      // Logs at warn level, where the other getters log errors; the exception is still rethrown.
      logWarn("Unable to get disableMessageID value.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }
  }

  @Override
  public JMSProducer setDisableMessageTimestamp(boolean value) {

    try {
      producer.setDisableMessageTimestamp(value);
    } catch (JMSException jmse) {
      logError("Unable to set disableMessageTimestamp flag.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public boolean getDisableMessageTimestamp() {
    try {
      return producer.getDisableMessageTimestamp();
    } catch (JMSException jmse) {
      logWarn("Unable to get disableMessageTimestamp flag.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }
  }

  @Override
  public JMSProducer setDeliveryMode(int deliveryMode) {
    try {
      producer.setDeliveryMode(deliveryMode);
    } catch (JMSException jmse) {
      logError("Unable to set delivery mode.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public int getDeliveryMode() {
    try {
      return producer.getDeliveryMode();
    } catch (JMSException jmse) {
      logError("Unable to get delivery mode.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }
  }

  @Override
  public JMSProducer setPriority(int priority) {
    try {
      producer.setPriority(priority);
    } catch (JMSException jmse) {
      logError("Unable to set the priority.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public int getPriority() {
    try {
      return producer.getPriority();
    } catch (JMSException jmse) {
      logError("Unable to get the priority.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }
  }

  @Override
  public JMSProducer setTimeToLive(long timeToLive) {
    try {
      producer.setTimeToLive(timeToLive);
    } catch (JMSException jmse) {
      logError("Unable to set timeToLive.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public long getTimeToLive() {
    try {
      return producer.getTimeToLive();
    } catch (JMSException jmse) {
      logError("Unable to get timeToLive.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }
  }

  @Override
  public JMSProducer setDeliveryDelay(long deliveryDelay) {
    try {
      producer.setDeliveryDelay(deliveryDelay);
    } catch (JMSException jmse) {
      logError("Unable to set delivery delay.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }

    return this;
  }

  @Override
  public long getDeliveryDelay() {
    try {
      return producer.getDeliveryDelay();
    } catch (JMSException jmse) {
      logError("Unable to get delivery delay.", jmse);
      throw new JMSRuntimeException(jmse.getMessage());
    }
  }

  @Override
  public JMSProducer setAsync(CompletionListener completionListener) {
    // This is not supported yet
    return null;
  }

  @Override
  public CompletionListener getAsync() {
    // This is not supported yet
    return null;
  }

  @Override
  public JMSProducer setProperty(String name, boolean value) {
    // Names and values are not checked here; a name or value the message refuses only shows up as
    // a JMSRuntimeException on the next send.
    props.put(name, value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, byte value) {
    props.put(name, value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, short value) {
    props.put(name, value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, int value) {
    props.put(name, value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, long value) {
    props.put(name, value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, float value) {
    props.put(name, value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, double value) {
    props.put(name, value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, String value) {
    props.put(name,  value);
    return this;
  }

  @Override
  public JMSProducer setProperty(String name, Object value) {
    // Any object is accepted here; whether the message takes its type is settled at send time.
    props.put(name,  value);
    return this;
  }

  @Override
  public JMSProducer clearProperties() {
    // Clears only the properties; the correlation ID, type and reply-to stay set and keep going
    // onto each message.
    props.clear();
    return this;
  }

  @Override
  public boolean propertyExists(String name) {
    return props.containsKey(name);
  }

  @Override
  public boolean getBooleanProperty(String name) {
    // A null name gives false, but the numeric getters throw for null. A missing name gives false,
    // as the conversion of an absent value does.
    if (name == null) {
      return false;
    }

    // Values are read as stored, with no narrowing or widening between numeric types.
    Object value = props.get(name);
    if (value instanceof Boolean) {
      return (Boolean) value;
    } else if (value == null || value instanceof String) {
      // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while
      // "yes" or "1" gives false.
      return Boolean.valueOf((String) value);
    } else {
      logError("Unable to get the boolean property.", new Exception(name + " is not a boolean property."));
      throw new MessageFormatRuntimeException(name + " is not a boolean property.");
    }
  }

  @Override
  public byte getByteProperty(String name) {
    if (name == null) {
      throw new MessageFormatRuntimeException("");
    }
    Object value = props.get(name);

    // A missing name leaves value null, which matches neither branch and ends in the
    // MessageFormatRuntimeException below. A stored Integer 1 fails the same way, even though it
    // fits in a byte.
    if (value instanceof Byte) {
      return (Byte) value;
    } else if (value instanceof String) {
      // A string out of range, such as "300", throws NumberFormatException from the parser, not
      // MessageFormatRuntimeException.
      return Byte.valueOf((String) value);
    } else {
      logError("Unable to get the byte property.", new Exception(name + " is not a byte property."));
      throw new MessageFormatRuntimeException(name + " is not a byte property.");
    }
  }

  @Override
  public short getShortProperty(String name) {
    if (name == null) {
      throw new MessageFormatRuntimeException("");
    }
    Object value = props.get(name);

    if (value instanceof Short) {
      return (Short) value;
    } else if (value instanceof String) {
      return Short.valueOf((String) value);
    } else {
      logError("Unable to get the short property.", new Exception(name + " is not a short property."));
      throw new MessageFormatRuntimeException(name + " is not a short property.");
    }
  }

  @Override
  public int getIntProperty(String name) {
    if (name == null) {
      throw new MessageFormatRuntimeException("");
    }
    Object value = props.get(name);

    // For example, "42" gives 42, a stored Short 5 throws MessageFormatRuntimeException, and " 42"
    // with a space throws NumberFormatException.
    if (value instanceof Integer) {
      return (Integer) value;
    } else if (value instanceof String) {
      return Integer.parseInt((String) value);
    } else {
      logError("Unable to get the int property.", new Exception(name + " is not a int property."));
      throw new MessageFormatRuntimeException(name + " is not a int property.");
    }
  }

  @Override
  public long getLongProperty(String name) {
    if (name == null) {
      throw new MessageFormatRuntimeException("");
    }
    Object value = props.get(name);

    if (value instanceof Long) {
      return (Long) value;
    } else if (value instanceof String) {
      return Long.parseLong((String) value);
    } else {
      logError("Unable to get the long property.", new Exception(name + " is not a long property."));
      throw new MessageFormatRuntimeException(name + " is not a long property.");
    }
  }

  @Override
  public float getFloatProperty(String name) {
    if (name == null) {
      throw new MessageFormatRuntimeException("");
    }
    Object value = props.get(name);

    // A stored Double is not narrowed to float; it throws MessageFormatRuntimeException like any
    // other type mismatch.
    if (value instanceof Float) {
      return (Float) value;
    } else if (value instanceof String) {
      return Float.valueOf((String) value);
    } else {
      logError("Unable to get the float property.", new Exception(name + " is not a float property."));
      throw new MessageFormatRuntimeException(name + " is not a float property.");
    }
  }

  @Override
  public double getDoubleProperty(String name) {
    if (name == null) {
      throw new MessageFormatRuntimeException("");
    }
    Object value = props.get(name);

    if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof String) {
      return Double.valueOf((String) value);
    } else {
      logError("Unable to get the double property.", new Exception(name + " is not a double property."));
      throw new MessageFormatRuntimeException(name + " is not a double property.");
    }
  }

  @Override
  public String getStringProperty(String name) {
    if (name == null) {
      return null;
    }
    Object value = props.get(name);

    // Unlike the numeric getters, a missing name gives null instead of throwing.
    if (value == null) {
      return null;
    } else if (value instanceof String) {
      return (String) value;
    } else {
      // Any other stored type is converted with toString, so an Integer 7 gives "7".
      return value.toString();
    }
  }

  @Override
  public Object getObjectProperty(String name) {
    // Hashtable.get throws NullPointerException for a null name, unlike the typed getters, which
    // check for null first.
    return props.get(name);
  }

  @Override
  public Set<String> getPropertyNames() {
    // The set is a read-only live view of the keys, so properties added or cleared later show
    // through it.
    return Collections.unmodifiableSet(props.keySet());
  }

  @Override
  public JMSProducer setJMSCorrelationIDAsBytes(byte[] correlationID) {
    // Copies the array so later changes to the caller's array do not reach the stored ID. A null
    // argument throws NullPointerException. The string form is left as it is and is still sent.
    jmsCorrelationIDAsBytes = new byte[correlationID.length];
    System.arraycopy(correlationID, 0, jmsCorrelationIDAsBytes, 0, correlationID.length);

    return this;
  }

  @Override
  public byte[] getJMSCorrelationIDAsBytes() {
    // Gives null when no byte ID is set, including after setJMSCorrelationID has cleared it.
    if (jmsCorrelationIDAsBytes == null) {
      return null;
    }
    // Returns a fresh copy so the caller cannot alter the stored bytes.
    byte[] returnedJmsCorrelationIDAsBytes = new byte[jmsCorrelationIDAsBytes.length];
    System.arraycopy(jmsCorrelationIDAsBytes, 0, returnedJmsCorrelationIDAsBytes, 0, jmsCorrelationIDAsBytes.length);

    return returnedJmsCorrelationIDAsBytes;
  }

  @Override
  public JMSProducer setJMSCorrelationID(String correlationID) {
    jmsCorrelationID = correlationID;
    // Setting the string form drops the byte form, so the byte getter returns null afterwards.
    jmsCorrelationIDAsBytes = null;

    return this;
  }

  @Override
  public String getJMSCorrelationID() {
    return jmsCorrelationID;
  }

  @Override
  public JMSProducer setJMSType(String type) {
    jmsType = type;

    return this;
  }

  @Override
  public String getJMSType() {
    return jmsType;
  }

  @Override
  public JMSProducer setJMSReplyTo(Destination replyTo) {
    // A null replyTo clears the stored value, so no reply-to is stamped on later messages.
    jmsReplyTo = replyTo;
    return this;
  }

  @Override
  public Destination getJMSReplyTo() {
    return jmsReplyTo;
  }

  /**
   * Reads the connection's version, active data center name, connection and session for context,
   * and logs only the exception's message, not its stack trace.
   */
  private void logError(String errorMessage, Exception ex) {
    try {
      LOG.error(
        errorMessage,
        LogVar.with("version", session.getAxonConnection().getAxonConfiguration().getVersion()),
        LogVar.with("datacenter", session.getAxonConnection().getActiveDataCenter().getName()),
        LogVar.with("connection", session.getAxonConnection()),
        LogVar.with("session", session),
        LogVar.with("exception", ex.getMessage()));
    } catch (JMSException jmse) {
      // If reading the connection details fails, the entry is written at debug level instead, so
      // logging never throws a JMSException.
      LOG.debugPrintf("Failed to log.", jmse);
    }
  }

  private void logWarn(String errorMessage, Exception ex) {
    try {
      LOG.warn(
              errorMessage,
              LogVar.with("version", session.getAxonConnection().getAxonConfiguration().getVersion()),
              LogVar.with("datacenter", session.getAxonConnection().getActiveDataCenter().getName()),
              LogVar.with("connection", session.getAxonConnection()),
              LogVar.with("session", session),
              LogVar.with("exception", ex.getMessage()));
    } catch (JMSException jmse) {
      LOG.debugPrintf("Failed to log.", jmse);
    }
  }

  /**
   * Before using the producer, the properties must be loaded into the message. This
   * method handles setting all of the producer properties, and the headers set on it, into a
   * message.
   *
   * @param message The message to set the properties into.
   * @throws JMSException If there is an issue with the message.
   */
  private void modifyMessageProperties(Message message) throws JMSException {

    // A property the message refuses throws here, after earlier properties have already been set
    // on the message, and the send does not happen.
    for (String key : props.keySet()) {
      message.setObjectProperty(key, props.get(key));
    }
    // Null header fields are skipped, so a header left unset here keeps whatever value a passed-in
    // message already has.
    if (jmsCorrelationID != null) {
      message.setJMSCorrelationID(jmsCorrelationID);
    }
    if (jmsType != null) {
      message.setJMSType(jmsType);
    }
    if (jmsReplyTo != null) {
      message.setJMSReplyTo(jmsReplyTo);
    }
  }
}
