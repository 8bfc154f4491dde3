/*
 * Represents a named JMS queue destination that the JNDI base class can store and rebuild as
 * properties under the "queueName" key. The name is fixed once set. The named constructor rejects
 * an empty name, and setName only fills a name that is still empty.
 */
package com.miroro.axon.jms;

import com.miroro.axon.jms.referenceable.AxonJNDIBase;
import com.miroro.axon.utils.StringUtils;

import java.util.Properties;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;

public final class AxonQueue extends AxonJNDIBase implements Queue, Destination
{
    private String queueName;

    /**
     * Property key used both when writing the name out and when rebuilding from properties.
     */
    private final static String QUEUE_NAME_PROP = "queueName";
    
    /**
     * Leaves queueName null, so the name must come later from setName or from property rebuilding.
     */
    public AxonQueue()
    {
        //Intentionally left empty
    }
    
    @Override
    public void setName(String name) throws javax.jms.IllegalStateException
    {
        // Any non-empty current name makes this throw, even if the new name is identical.
        if( StringUtils.isEmpty(queueName) )
        {
            queueName = name;
        }
        else
        {
            throw new javax.jms.IllegalStateException("Can not change a queue name once it has been set.");
        }
    }

    /**
     * @param queueName
     *       - string of queue name
     * @throws InvalidDestinationException
     */
    public AxonQueue(String queueName) throws InvalidDestinationException
    {
        // Construction fails at once for a name that StringUtils treats as empty, so named
        // instances always start with a usable name.
        if( StringUtils.isEmpty(queueName) )
        {
            throw new InvalidDestinationException("A queue name is required for creation.");
        }
        else
        {
            this.queueName = queueName;
        }
    }

    @Override
    public String getQueueName() throws JMSException
    {
        return queueName;
    }

    @Override
    protected void buildFromProperties(Properties props)
    {
        // Only the key is passed here, and the base class reads the stored value back.
        super.buildFromProperties(props, QUEUE_NAME_PROP);
    }

    @Override
    protected void populateProperties(Properties props)
    {
        // Writes the current name under the same key that buildFromProperties reads, so the two
        // round-trip.
        super.populateProperties(props, QUEUE_NAME_PROP, queueName);
    }

    @Override
    public String toString() {
        return "AxonQueue [queueName=" + queueName + "]";
    }

}
