package com.miroro.axon.jms;

import com.miroro.axon.jms.AxonMessageProperty.Type;
import com.miroro.axon.utils.StringUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * The base class of the Message implementations for Axon.
 * 
 */
abstract class AbstractAxonMessage implements IAxonMessage {
    /**
     * Placeholder {0} takes the body's type and {1} the requested type; getBodyFailureMessage
     * passes them in that order.
     */
    private static final String ERROR_MESSAGE_BODY = "Message body is {0} not able to convert to {1}";
    /**
     * A non-empty correlation ID is stored with this prefix, so "abc" becomes "ID:abc" while
     * "ID:abc" is kept as is.
     */
    private static final String CORR_ID_PREFIX = "ID:";

    /**
     * Keyed by property name; setting a name again replaces the earlier value and its type tag.
     */
    private final Map<String, AxonMessageProperty> properties = new HashMap<String, AxonMessageProperty>();

    private long expiration = 0L;
    private long timeStamp;
    private String correlationID = null;
    private String messageID = null;
    private String type = null;
    private Destination destination = null;
    private Destination replyTo = null;
    /**
     * Starts at 4 until setJMSPriority overrides it through MessageUtils.validatePriority.
     */
    private int priority = 4; // 4 Is the default priority for JMS messages.
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private boolean redelivered = false;
    /**
     * Once true, every setter that calls validateWritableProperty throws; acknowledge never sets
     * it back to false.
     */
    private boolean acknowledged = false;
    private Message nativeMessage = null;
    private long deliveryTime;
    
    /**
     * This method will return an appropriate value from the map of message
     * properties by key.
     *
     * @param key
     *            The key value to check against.
     * @return The appropriate value, wrapped in an {@code AxonMessageProperty},
     *         or null if the property doesn't exist.
     */
    AxonMessageProperty getPropertyByKey(String key) {
        return properties.get(key);
    }
    
    /**
     * Acknowledge the JMS Message.
     *
     * @throws javax.jms.JMSException
     * 
     */
    @Override
    public void acknowledge() throws JMSException {
        // Acknowledgement is forwarded only when a native message was attached; the local flag is
        // set either way.
        if (nativeMessage != null) {
            nativeMessage.acknowledge();
        }

        // Set after the native call, so if the native acknowledge throws, the message stays
        // writable.
        acknowledged = true;
    }
    
    @Override
    public boolean isAcknowledged() {
        return acknowledged;
    }

    
    /**
     * Clear out the message properties from the message.
     *
     * @throws javax.jms.JMSException
     * 
     */
    public void clearProperties() throws JMSException {
        // Unlike the property setters, this does not check the acknowledged flag, so properties
        // can be cleared after acknowledge.
        properties.clear();
    }
    
    /**
     * Check the acknowledged flag and if already been acknowledged throw a
     * JMSException.
     *
     * @throws javax.jms.JMSException
     * 
     */
    void validateWritableProperty() throws JMSException {
        // Reuses the acknowledged flag as the "sent" marker, so any acknowledged message is
        // read-only.
        if (isAcknowledged()) {
            throw new MessageNotWriteableException("The message has been sent, and may not be changed.");
        }
    }

    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return A boolean representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a boolean.
     */
    public boolean getBooleanProperty(String key) throws JMSException {
        validateReadableHeaderProperty(properties, Type.BOOLEAN, key);
        
        // The cast holds only because validateReadableHeaderProperty has already confirmed the
        // stored type tag is BOOLEAN.
        return (Boolean) properties.get(key).getValue();
    }

    
    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return A byte representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a byte.
     */
    public byte getByteProperty(String key) throws JMSException {
        validateReadableHeaderProperty(properties, Type.BYTE, key);
        
        // Type tags must match exactly; there is no widening, so a property stored as BYTE cannot
        // be read through getIntProperty.
        return (Byte) properties.get(key).getValue();
    }

    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return A double representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a double.
     */
    public double getDoubleProperty(String key) throws JMSException {
        validateReadableHeaderProperty(properties, Type.DOUBLE, key);
        
        return (Double) properties.get(key).getValue();
    }

    
    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return A float representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a float.
     */
    public float getFloatProperty(String key) throws JMSException {
        validateReadableHeaderProperty(properties, Type.FLOAT, key);
        
        return (Float) properties.get(key).getValue();
    }

    
    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return An int representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a int.
     */
    public int getIntProperty(String key) throws JMSException {
        validateReadableHeaderProperty(properties, Type.INTEGER, key);
        
        return (Integer) properties.get(key).getValue();
    }

    
    /**
     * Gets the correlation ID.
     *
     * @return The correlation ID.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public String getJMSCorrelationID() throws JMSException {
        return correlationID;
    }

    
    /**
     * Set the correlation ID.
     *
     * @param correlationID
     *            The correlation ID.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSCorrelationID(String correlationID) throws JMSException {
        validateWritableProperty();
        
        // Null or empty input is ignored and the earlier correlation ID is kept, so this cannot
        // reset the ID to null.
        if (!StringUtils.isEmpty(correlationID)) {
            // Adds the prefix once only; the check stops "ID:ID:" from being stored.
            if (!correlationID.startsWith(CORR_ID_PREFIX)) {
           
                this.correlationID = CORR_ID_PREFIX + correlationID;
            }
            else {
                this.correlationID = correlationID;
            }
        }
    }

    
    /**
     * Get the correlation ID as an array of bytes for the JMS message.
     *
     * @return The correlation ID as an array of bytes.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        // Throws an unchecked exception rather than JMSException, so callers that catch only
        // JMSException will not stop it.
        throw new UnsupportedOperationException("JMSCorrelationIDAsBytes is not supported as it is provider specific.");
    }

    
    /**
     * Set the correlation ID as an array of bytes for the JMS message.
     *
     * @param bytes
     *            The correlation ID as an array of bytes.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException {
        throw new UnsupportedOperationException("This method is not supported as it is vendor dependent.");
    }

    
    /**
     * Get the delivery mode for this message.
     *
     * @return The delivery mode.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public int getJMSDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    
    /**
     * Set this message's delivery mode.
     *
     * @param deliveryMode
     *            The Delivery mode, must be either DeliveryMode.NON_PERSISTENT
     *            or DeliveryMode.PERSISTENT.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        // Unlike the other header setters, this does not check the acknowledged flag.
        this.deliveryMode = MessageUtils.validateDeliveryMode(deliveryMode);
    }

    
    /**
     * Return the destination for this message.
     *
     * @return The destination or null if the destination is not set.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public Destination getJMSDestination() throws JMSException {
        return destination;
    }

    
    /**
     * Set the destination for this message.
     *
     * @param destination
     *            The destination.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSDestination(Destination destination) throws JMSException {
        validateWritableProperty();
        this.destination = destination;
    }

    
    /**
     * Gets the message expiration.
     *
     * @return The message expiration.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public long getJMSExpiration() throws JMSException {
        return expiration;
    }

    
    /**
     * Sets the message expiration.
     *
     * @param expiration
     *            The message expiration.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSExpiration(long expiration) throws JMSException {
        validateWritableProperty();
        this.expiration = expiration;
    }

    
    /**
     * Gets the message ID.
     *
     * @return The message ID.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public String getJMSMessageID() throws JMSException {
        return messageID;
    }

    
    /**
     * Sets the message's ID.
     *
     * @param messageID
     *            The message's ID.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSMessageID(String messageID) throws JMSException {
        validateWritableProperty();
        this.messageID = messageID;
    }

    
    /**
     * Priority levels range from 0 to 9, with 0 being the lowest priority.
     *
     * @return Message priority.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS errors.
     */
    @Override
    public int getJMSPriority() throws JMSException {
        return priority;
    }

    
    /**
     * Priority levels range from 0 to 9, with 0 being the lowest priority.
     *
     * @param priority
     *            The priority to set this message to.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS errors.
     */
    @Override
    public void setJMSPriority(int priority) throws JMSException {
        validateWritableProperty();
        // The write check runs first, so an acknowledged message fails with
        // MessageNotWriteableException before the range is checked.
        this.priority = MessageUtils.validatePriority(priority);
    }

    
    /**
     * Gets the message redelivered property.
     *
     * @return True if message is redelivered, false otherwise.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public boolean getJMSRedelivered() throws JMSException {
        return redelivered;
    }

    
    /**
     * Set the redelivered flag for the message.
     *
     * @param redelivered
     *            The redelivered flag.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        validateWritableProperty();
        this.redelivered = redelivered;
    }

    
    /**
     * Gets the reply to destination.
     *
     * @return The reply to destination.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public Destination getJMSReplyTo() throws JMSException {
        return replyTo;
    }

    
    /**
     * Sets the reply to destination.
     *
     * @param destination
     *            The reply to destination.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSReplyTo(Destination destination) throws JMSException {
        validateWritableProperty();
        replyTo = destination;
    }

    /**
     * Gets the message timestamp.
     *
     * @return The message timestamp.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public long getJMSTimestamp() throws JMSException {
        return timeStamp;
    }

    
    /**
     * Sets the message timestamp.
     *
     * @param timeStamp
     *            The message timestamp.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    @Override
    public void setJMSTimestamp(long timeStamp) throws JMSException {
        validateWritableProperty();
        this.timeStamp = timeStamp;
    }

    
    /**
     * Gets the message type.
     *
     * @return The message type.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    public String getJMSType() throws JMSException {
        return type;
    }

    /**
     * Gets the message delivery time.
     *
     * @return The message delivery time.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    public long getJMSDeliveryTime() throws JMSException {
        return deliveryTime;
    }

    /**
     * Sets the delivery time for the current Message.
     *
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    public void setJMSDeliveryTime(long deliveryTime) throws JMSException {
        // No write check here, so the delivery time can still change after acknowledge.
        this.deliveryTime = deliveryTime;
    }

    
    /**
     * Sets the message type.
     *
     * @param jmsType
     *            The type of the message.
     * @throws javax.jms.JMSException
     *             Thrown if an internal error occurs.
     */
    public void setJMSType(String jmsType) throws JMSException {
        validateWritableProperty();
        type = jmsType;
    }

    
    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return A long representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a long.
     */
    public long getLongProperty(String key) throws JMSException {
        validateReadableHeaderProperty(properties, Type.LONG, key);
        
        return (Long) properties.get(key).getValue();
    }

    
    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return An Object that must be cast to its proper type.
     *
     * @throws javax.jms.MessageNotReadableException
     *             If the property doesn't exist.
     */
    public Object getObjectProperty(String key) throws JMSException {
        // Any stored type is returned as is; only a missing key is an error, and it is reported as
        // not readable rather than as a format error.
        if (!properties.containsKey(key)) {
            throw new MessageNotReadableException("The property you have requested is not of the valid: (" + key + ")");
        }
        
        return properties.get(key).getValue();
    }

    
    /**
     * Get all message property names.
     *
     * @return An enumeration of property names.
     *
     * @throws javax.jms.JMSException
     *             If there a problem retrieving the proper name.
     */
    @Override
    public Enumeration getPropertyNames() throws JMSException {
        // The enumeration is backed by the live key set; changing properties while it is being
        // walked can fail.
        return Collections.enumeration(properties.keySet());
    }

    
    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return A short representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a short.
     */
    public short getShortProperty(String key) throws JMSException {
        validateReadableHeaderProperty(properties, Type.SHORT, key);
        
        return (Short) properties.get(key).getValue();
    }

    
    /**
     * Get the property associated with the property name.
     *
     * @param key
     *            The name of the property.
     *
     * @return A String representing the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name, or
     *             converting to a String.
     */
    public String getStringProperty(String key) throws JMSException {
        if (!properties.containsKey(key)) {
            throw new MessageNotReadableException("The property you have requested is not of the valid: (" + key + ")");
        }
        
        // Converts any stored type with toString, so numbers and booleans read back as text; a
        // String property stored as null reads back as null.
        return Objects.toString(properties.get(key).getValue(), null);
    }

    
    /**
     * Check if the property exists within the message header property map.
     *
     * @param key
     *            The key to check for existence.
     *
     * @return True if the key exists, false otherwise.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues retrieving the proper name.
     */
    public boolean propertyExists(String key) throws JMSException {
        return properties.keySet().contains(key);
    }

    
    /**
     * Set the property as a boolean.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setBooleanProperty(String key, boolean value) throws JMSException {
        validateWritableProperty();
        // The primitive is boxed to Boolean, which is the type the getter casts back to.
        properties.put(key, new AxonMessageProperty(Type.BOOLEAN, value));
    }

    
    /**
     * Set the property as a byte.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setByteProperty(String key, byte value) throws JMSException {
        validateWritableProperty();
        properties.put(key, new AxonMessageProperty(Type.BYTE, value));
    }

    
    /**
     * Set the property as a double.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setDoubleProperty(String key, double value) throws JMSException {
        validateWritableProperty();
        properties.put(key, new AxonMessageProperty(Type.DOUBLE, value));
    }

    
    /**
     * Set the property as a float.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setFloatProperty(String key, float value) throws JMSException {
        validateWritableProperty();
        properties.put(key, new AxonMessageProperty(Type.FLOAT, value));
    }

    
    /**
     * Set the property as an int.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setIntProperty(String key, int value) throws JMSException {
        validateWritableProperty();
        properties.put(key, new AxonMessageProperty(Type.INTEGER, value));
    }

    
    /**
     * Set the property as a long.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setLongProperty(String key, long value) throws JMSException {
        validateWritableProperty();
        properties.put(key, new AxonMessageProperty(Type.LONG, value));
    }

    
    /**
     * Set the property as an Object.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setObjectProperty(String key, Object value) throws JMSException {
        validateWritableProperty();
        // Stored under the OBJECT tag, so the typed getters reject it even when the value is, for
        // example, an Integer.
        properties.put(key, new AxonMessageProperty(Type.OBJECT, value));
    }

    
    /**
     * Set the property as a short.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setShortProperty(String key, short value) throws JMSException {
        validateWritableProperty();
        properties.put(key, new AxonMessageProperty(Type.SHORT, value));
    }

    
    /**
     * Set the property as a String.
     *
     * @param key
     *            The name of the property.
     * @param value
     *            The value to set for the property.
     *
     * @throws javax.jms.JMSException
     *             If there are any JMS issues.
     */
    @Override
    public void setStringProperty(String key, String value) throws JMSException {
        validateWritableProperty();
        // A null value can be stored; getObjectProperty then returns null.
        properties.put(key, new AxonMessageProperty(Type.STRING, value));
    }
    
    
    /**
     * Assigns a native message reference.
     *
     * @param nativeMessage
     *            The native message.
     */
    @Override
    public void setNativeMessage(Message nativeMessage) {
        this.nativeMessage = nativeMessage;
    }
    
    /**
     * This is the check for whether or not a given value is of a given type.
     *
     * @param properties
     *            The map of properties (for the given message)
     * @param type
     *            The type to check for
     * @param key
     *            The key to search the list of properties for
     * @throws MessageFormatException
     *            If the associated value is not of the specified type
     * @throws MessageNotReadableException
     *            If the property doesn't exist
     */
    private static void validateReadableHeaderProperty(Map<String, AxonMessageProperty> properties, Type type, String key)
            throws JMSException {
        // A missing key and a type mismatch throw different exceptions, so callers can tell
        // absence apart from a wrong type.
        if (properties.containsKey(key)) {
            AxonMessageProperty prop = properties.get(key);
            if (prop.isType(type)) {
                return;
            }
            throw new MessageFormatException("The property you have requested can not be converted to the requested type.");
        }
        
        throw new MessageNotReadableException("The property you have requested does not exist.");
    }

    /**
     * Builds the error message used when the message body can't be converted.
     * 
     * @param c
     *            The requested type.
     * @param b
     *            The type of the message body
     * @return a formatted message
     */
    protected String getBodyFailureMessage(Class c, Class b) {
        // Arguments are swapped on purpose to match the placeholders: the body type b goes into
        // {0} and the requested type c into {1}.
        return MessageFormat.format(ERROR_MESSAGE_BODY, b.getCanonicalName(),  c.getCanonicalName());
    }
}
