/*
 * Turns Axon destinations and connection factories into JNDI references and back again.
 * createReference copies every property of an instance into a string address entry on a Reference
 * that names this class as its factory, so a later lookup hands that Reference to
 * getObjectInstance. getObjectInstance picks out the address types it knows, and getLoadInstance
 * chooses a constructor from the stored class name, then applies the configuration location and
 * client id to connection factories. The property keys written by createReference must match the
 * address types read here, or their values are ignored on the way back.
 */
package com.miroro.axon.jms.referenceable;

import com.miroro.axon.config.AxonConfigurationProperties;
import com.miroro.axon.jms.AxonConnectionFactory;
import com.miroro.axon.jms.AxonQueue;
import com.miroro.axon.jms.AxonQueueConnectionFactory;
import com.miroro.axon.jms.AxonTopic;
import com.miroro.axon.jms.AxonTopicConnectionFactory;
import com.miroro.axon.jms.stats.LoggerConstants;
import com.miroro.platform.logmon.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates Axon destinations and connection factories from JNDI references.
 */
public class AxonReferenceObjectFactory implements ObjectFactory {

    private static final Logger LOGGER = Logger.Factory.getLogger();

    public Object getObjectInstance(final Object ref, final Name name, final Context nameCtx,
            final Hashtable<?, ?> environment) throws Exception {
        LOGGER.debugPrintf("AxonObjectFactory getObjectInstance is been called ");
        String destinationName = null;
        // The cast assumes the provider passes a Reference; any other object makes it throw
        // ClassCastException.
        final Reference reference = (Reference) ref;
        final String className = reference.getClassName();
        final Enumeration<RefAddr> refAddrs = reference.getAll();

        String configLocation = null;
        String clientId = null;

        String configName = null;
        String cloudName = null;
        boolean useSCMConfig = false;

        // Address types not matched below are skipped, and when a type occurs twice the later
        // entry wins.
        while (refAddrs.hasMoreElements()) {
            final RefAddr refAddr = refAddrs.nextElement();
            if (LoggerConstants.CONFIG_LOCATION.equals(refAddr.getType())) {
                configLocation = (String) refAddr.getContent();
            } else if ("clientId".equals(refAddr.getType())) {
                clientId = (String) refAddr.getContent();
            } else if (LoggerConstants.QUEUE_NAME.equals(refAddr.getType())) {
                destinationName = (String) refAddr.getContent();
            } else if (LoggerConstants.TOPIC_NAME.equals(refAddr.getType())) {
                destinationName = (String) refAddr.getContent();
            } else if (AxonConfigurationProperties.PROPERTY_CONFIG_NAME.equals(refAddr.getType())) {
                configName = (String) refAddr.getContent();
            } else if (AxonConfigurationProperties.PROPERTY_CLOUD_NAME.equals(refAddr.getType())) {
                cloudName = (String) refAddr.getContent();
            } else if ("useSCMConfig".equals(refAddr.getType())) {
                // Read from its string form, as createReference stores it, or from a Boolean.
                useSCMConfig = Boolean.parseBoolean(String.valueOf(refAddr.getContent()));
            }
        }
        return getLoadInstance(className, destinationName, clientId, configLocation, configName, cloudName, useSCMConfig);
    }

    /**
     * Returns null for a non-empty class name it does not recognise, and throws
     * IllegalStateException when the class name is null or empty.
     */
    private Object getLoadInstance(final String className, final String destinationName, final String clientId, final String configLocation,
            final String configName, final String cloudName, boolean useSCMConfig) throws JMSException {
        Object loadInstance = null;

        if (StringUtils.isNotEmpty(className)) {
            if (AxonQueue.class.getName().equals(className)) {
                // A missing destination name becomes the empty string, so a reference without a
                // queueName entry yields new AxonQueue("") and not a null name.
                loadInstance = new AxonQueue(StringUtils.defaultString(destinationName));
            } else if (AxonTopic.class.getName().equals(className)) {
                loadInstance = new AxonTopic(StringUtils.defaultString(destinationName));
            } else if (AxonConnectionFactory.class.getName().equals(className)) {
                // configName is used only when useSCMConfig is true; otherwise the no-argument
                // constructor runs and any configName entry has no effect.
                if ( useSCMConfig ) {
                    loadInstance = new AxonConnectionFactory(configName);
                } else {
                    loadInstance = new AxonConnectionFactory();
                }
            } else if (AxonQueueConnectionFactory.class.getName().equals(className)) {
                if ( useSCMConfig ) {
                    loadInstance = new AxonQueueConnectionFactory(configName);
                } else {
                    loadInstance = new AxonQueueConnectionFactory();
                }
            } else if (AxonTopicConnectionFactory.class.getName().equals(className)) {
                if ( useSCMConfig ) {
                    loadInstance = new AxonTopicConnectionFactory(configName);
                } else {
                    loadInstance = new AxonTopicConnectionFactory();
                }
            }

            // Runs for any result that is an AxonConnectionFactory, subclasses included; null or
            // empty values leave the factory's own settings unchanged.
            if (loadInstance instanceof AxonConnectionFactory) {
                if (StringUtils.isNotEmpty(configLocation)) {
                    ((AxonConnectionFactory) loadInstance).setConfigurationLocation(configLocation);
                }

                if (StringUtils.isNotEmpty(clientId)) {
                    ((AxonConnectionFactory) loadInstance).setClientId(clientId);
                }
            }

            return loadInstance;
        } else {
            LOGGER.error("Invalid getObjectInstance request with className", className);
            throw new IllegalStateException("Invalid getObjectInstance request with className="+className);
        }
    }

    public static Reference createReference(final String instanceClassName, final AxonJNDIBase instance)
            throws NamingException {

        LOGGER.info("AxonObjectFactory createReference is been called ");
        // A null factory location means the factory class is loaded from the local classpath when
        // the reference is resolved.
        final Reference reference = new Reference(instanceClassName, AxonReferenceObjectFactory.class.getName(), null);

        // propertyNames also lists keys that come only from default properties, so defaulted
        // values are written into the reference too.
        final Properties props = instance.getProperties();
        final Enumeration<?> iter = props.propertyNames();

        while (iter.hasMoreElements()) {
            // Each value becomes a StringRefAddr whose type is the property key; for example
            // queueName=orders gives type queueName with content orders, which getObjectInstance
            // later matches by that same key.
            final String key = (String) iter.nextElement();
            final String value = props.getProperty(key);
            final StringRefAddr addr = new StringRefAddr(key, value);
            reference.add(addr);
        }

        return reference;
    }
}
