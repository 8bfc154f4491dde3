package com.miroro.axon.jms.referenceable;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * Base of the objects that are bound in JNDI. Each puts its settings into properties, from which
 * {@link AxonReferenceObjectFactory} makes a {@link Reference} and rebuilds the object.
 */
public abstract class AxonJNDIBase implements Referenceable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sets the name that identifies the object.
     *
     * @param name the name
     * @throws javax.jms.IllegalStateException if the name can't be set
     */
    protected abstract void setName(String name) throws javax.jms.IllegalStateException;

    /**
     * Restores the settings from the properties.
     *
     * @param props Properties
     */
    protected abstract void buildFromProperties(Properties props);

    /**
     * Puts the settings into the properties.
     *
     * @param props Properties
     */
    protected abstract void populateProperties(Properties props);

    @Override
    public Reference getReference() throws NamingException {
        // The reference carries this object's actual class name, so the object factory rebuilds
        // the same subclass.
        return AxonReferenceObjectFactory.createReference(getClass().getName(), this);
    }

    /**
     * @return the settings of this object as properties
     */
    public Properties getProperties() {
        // A new Properties object on each call, so changing it has no effect on this object.
        final Properties props = new Properties();
        populateProperties(props);
        return props;
    }

    /**
     * Sets the name from the property under nameProperty, where there is one.
     */
    protected void buildFromProperties(final Properties props, final String nameProperty) {
        final String name = props.getProperty(nameProperty);
        // A missing name property leaves the current name unchanged.
        if (name != null) {
            try {
                setName(name);
            } catch (javax.jms.IllegalStateException ex) {
                // Turned into the unchecked java.lang.IllegalStateException, keeping the message
                // and cause, because buildFromProperties declares no checked exception.
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Puts the name under nameProperty, where there is one.
     */
    protected void populateProperties(final Properties props, final String nameProperty, final String name) {
        // A null name is skipped because Properties, being a Hashtable, rejects null values with a
        // NullPointerException.
        if (name != null) {
            props.put(nameProperty, name);
        }
    }
}
