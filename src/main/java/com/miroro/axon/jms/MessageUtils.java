package com.miroro.axon.jms;

import com.miroro.platform.logmon.Logger;

import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * {@link Message} utility methods
 */
final class MessageUtils {

    private static final Logger LOG = Logger.Factory.getLogger();

    private static final int PRIORITY_LOW = 0;
    private static final int PRIORITY_HIGH = 9;

    private MessageUtils() {}

    /**
     * Validate whether the priority is valid
     * 
     * @param priority
     *            the priority
     * @return the valid priority
     */
    static int validatePriority(final int priority) {
        int out;

        // Clamps rather than rejects: -3 becomes 0 and 12 becomes 9, matching the JMS range 0 to
        // 9.
        if (PRIORITY_LOW > priority) {
            out = PRIORITY_LOW;
        } else if (PRIORITY_HIGH < priority) {
            out = PRIORITY_HIGH;
        } else {
            out = priority;
        }

        return out;
    }

    /**
     * Validate whether the delivery mode is valid
     * 
     * @param deliveryMode
     *            the delivery mode
     * @return the vlid delivery mode
     */
    static int validateDeliveryMode(final int deliveryMode) {
        int out;

        // Any value other than the two JMS modes falls back to PERSISTENT, e.g. 7 becomes
        // PERSISTENT.
        if (deliveryMode != DeliveryMode.NON_PERSISTENT && deliveryMode != DeliveryMode.PERSISTENT) {
            out = DeliveryMode.PERSISTENT;
        } else {
            out = deliveryMode;
        }

        return out;
    }

    /**
     * Copy JMS attributes from the Axon message attributes to the native message
     * 
     * @throws JMSException
     */
    static void copyJMSAttributes(final Session session, final Message axonMessage,
            final Message nativeMessage) throws JMSException {
        nativeMessage.setJMSCorrelationID(axonMessage.getJMSCorrelationID());
        nativeMessage.setJMSDeliveryMode(axonMessage.getJMSDeliveryMode());
        nativeMessage.setJMSDestination(axonMessage.getJMSDestination());
        nativeMessage.setJMSExpiration(axonMessage.getJMSExpiration());
        nativeMessage.setJMSMessageID(axonMessage.getJMSMessageID());
        nativeMessage.setJMSPriority(axonMessage.getJMSPriority());
        nativeMessage.setJMSRedelivered(axonMessage.getJMSRedelivered());
        // Reply-to destinations are recreated through the native session so the native provider
        // gets its own destination type.
        if (axonMessage.getJMSReplyTo() instanceof Topic) {
            nativeMessage.setJMSReplyTo(session.createTopic(((Topic) axonMessage.getJMSReplyTo())
                    .getTopicName()));
        } else if (axonMessage.getJMSReplyTo() instanceof Queue) {
            nativeMessage.setJMSReplyTo(session.createQueue(((Queue) axonMessage.getJMSReplyTo())
                    .getQueueName()));
        }
        nativeMessage.setJMSTimestamp(axonMessage.getJMSTimestamp());
        nativeMessage.setJMSType(axonMessage.getJMSType());
    }

    /**
     * Copy headers from Axon message to native messages
     * 
     * @param axonMessage
     *            the {@link Message}
     * @param nativeMessage
     *            the {@link Message}
     * @throws JMSException
     *             if errors occur
     */
    static void copyHeaders(final Message axonMessage, final Message nativeMessage)
            throws JMSException {
        // The cast below requires the message to be an AbstractAxonMessage; other Message types
        // throw ClassCastException.
        Enumeration e = axonMessage.getPropertyNames();

        while (e.hasMoreElements()) {
            String keyName = (String) e.nextElement();
            AxonMessageProperty prop =
                    ((AbstractAxonMessage) axonMessage).getPropertyByKey(keyName);

            switch (prop.getType()) {
                case BOOLEAN:
                    nativeMessage.setBooleanProperty(keyName, (Boolean) prop.getValue());
                    break;
                case BYTE:
                    nativeMessage.setByteProperty(keyName, (Byte) prop.getValue());
                    break;
                case DOUBLE:
                    nativeMessage.setDoubleProperty(keyName, (Double) prop.getValue());
                    break;
                case FLOAT:
                    nativeMessage.setFloatProperty(keyName, (Float) prop.getValue());
                    break;
                case INTEGER:
                    nativeMessage.setIntProperty(keyName, (Integer) prop.getValue());
                    break;
                case LONG:
                    nativeMessage.setLongProperty(keyName, (Long) prop.getValue());
                    break;
                case OBJECT:
                    nativeMessage.setObjectProperty(keyName, prop.getValue());
                    break;
                case SHORT:
                    nativeMessage.setShortProperty(keyName, (Short) prop.getValue());
                    break;
                case STRING:
                // Unknown property types are written as strings, so a non-String value there fails
                // the cast.
                default:
                    nativeMessage.setStringProperty(keyName, (String) prop.getValue());
                    break;
            }
        }
    }

    /**
     * Copy map values from the Axon message to the native message
     * 
     * @param axonMapMessage
     *            the {@link MapMessage}
     * @param nativeMessage
     *            the native {@link MapMessage}
     * @throws JMSException
     *             if errors occur
     */
    static void copyMapValues(final MapMessage axonMapMessage, final MapMessage nativeMessage)
            throws JMSException {
        Enumeration e = axonMapMessage.getMapNames();

        while (e.hasMoreElements()) {
            String keyName = (String) e.nextElement();
            AxonMessageProperty prop =
                    ((AxonMapMessage) axonMapMessage).getMapMessagePropertyByKey(keyName);

            switch (prop.getType()) {
                case BOOLEAN:
                    nativeMessage.setBoolean(keyName, (Boolean) prop.getValue());
                    break;
                case BYTE:
                    nativeMessage.setByte(keyName, (Byte) prop.getValue());
                    break;
                case DOUBLE:
                    nativeMessage.setDouble(keyName, (Double) prop.getValue());
                    break;
                case FLOAT:
                    nativeMessage.setFloat(keyName, (Float) prop.getValue());
                    break;
                case INTEGER:
                    nativeMessage.setInt(keyName, (Integer) prop.getValue());
                    break;
                case LONG:
                    nativeMessage.setLong(keyName, (Long) prop.getValue());
                    break;
                case OBJECT:
                    nativeMessage.setObject(keyName, prop.getValue());
                    break;
                case SHORT:
                    nativeMessage.setShort(keyName, (Short) prop.getValue());
                    break;
                case BYTE_ARRAY:
                    nativeMessage.setBytes(keyName, (byte[]) prop.getValue());
                    break;
                case CHAR:
                    nativeMessage.setChar(keyName, (Character) prop.getValue());
                    break;
                case STRING:
                // Unknown map types fall back to string, as for headers.
                default:
                    nativeMessage.setString(keyName, (String) prop.getValue());
                    break;
            }
        }
    }

    /**
     * Copy stream values from the Axon message to the native message
     * 
     * @param axonStreamMessage
     *            the {@link StreamMessage}
     * @param nativeStreamMessage
     *            the native {@link StreamMessage}
     * @throws JMSException
     *             if errors occur
     */
    static void copyStreamValues(final StreamMessage axonStreamMessage,
            final StreamMessage nativeStreamMessage) throws JMSException {
        try {
            // Reset rewinds the source to its start so copying always covers the whole stream.
            axonStreamMessage.reset();

            // A null element is copied like any other; the end of the stream ends the loop with
            // MessageEOFException.
            while (true) {
                nativeStreamMessage.writeObject(axonStreamMessage.readObject());
            }
        } catch (MessageEOFException e) {
            LOG.debugPrintf("Failed to copy stream values.", e);
        }
    }

    /**
     * Copy the object from the Axon message to the native message
     * 
     * @param axonObjectMessage
     *            the {@link ObjectMessage}
     * @param nativeObjectMessage
     *            the native {@link ObjectMessage}
     * @throws JMSException
     *             if errors occur
     */
    static void copyObject(final ObjectMessage axonObjectMessage,
            final ObjectMessage nativeObjectMessage) throws JMSException {
        nativeObjectMessage.setObject(axonObjectMessage.getObject());
    }

    /**
     * 
     * Adapt Axon message to native message
     * 
     * @param axonMessage
     *            the Axon {@link Message}
     * @param nativeSession
     *            the native {@link Session}
     * @return the native {@link Message}
     */
    static Message adapt(final Message axonMessage, final Session nativeSession) throws JMSException {
        Message out;

        // Text and map are tested by interface; stream and object need the Axon classes because of
        // the copy helpers.
        if (axonMessage instanceof TextMessage) {
            out = nativeSession.createTextMessage(((TextMessage) axonMessage).getText());
        } else if (axonMessage instanceof MapMessage) {
            out = nativeSession.createMapMessage();
            copyMapValues((MapMessage) axonMessage, (MapMessage) out);
        } else if (axonMessage instanceof AxonStreamMessage) {
            out = nativeSession.createStreamMessage();
            copyStreamValues((StreamMessage) axonMessage, (StreamMessage) out);
        } else if (axonMessage instanceof AxonObjectMessage) {
            out = nativeSession.createObjectMessage();
            copyObject((ObjectMessage) axonMessage, (ObjectMessage) out);
        } else {
            // Unknown message types keep only headers and properties; any body is not copied.
            out = nativeSession.createMessage();
        }

        // Attributes go after the body so the native message has its content before headers are
        // set.
        copyJMSAttributes(nativeSession, axonMessage, out);
        copyHeaders(axonMessage, out);

        return out;
    }
}
