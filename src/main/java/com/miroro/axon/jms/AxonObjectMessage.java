/*
 * Holds one Serializable payload as the body of a JMS object message. The constructor, setObject
 * and clearBody replace the body or set it to null. getBody returns the body cast to the requested
 * type, but only when isBodyAssignableTo accepts that type.
 */
package com.miroro.axon.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

public class AxonObjectMessage extends AbstractAxonMessage implements IAxonMessage, ObjectMessage
{
    private Serializable object;

    public AxonObjectMessage(Serializable serializableObject)
    {
        this.object = serializableObject;
    }

    public AxonObjectMessage()
    {

    }

    @Override
    public void clearBody() throws JMSException
    {
        object = null;
    }

    @Override
    public Serializable getObject() throws JMSException
    {
        return object;
    }

    @Override
    public void setObject(Serializable object) throws JMSException
    {
        this.object = object;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> c) throws JMSException
    {
        // An empty body returns null for any requested class, so the later branch never calls
        // getClass on null.
        if (object == null)
        {
            return null;
        }
        else
        {
            // For example, a String body requested as Object.class or CharSequence.class passes,
            // while Integer.class throws MessageFormatException.
            if (isBodyAssignableTo(c))
            {
                return (T) object;
            }
            else
            {
                throw new MessageFormatException(
                        this.getBodyFailureMessage(c, object.getClass()));
            }
        }
    }
    
    /**
     * An empty body can be assigned to any class.
     */
    public boolean isBodyAssignableTo( @SuppressWarnings("rawtypes") Class c ) throws JMSException
    {
        // The check uses the runtime class of the stored object, not its declared Serializable
        // type.
        return object == null || c.isAssignableFrom(object.getClass());
    }
}
