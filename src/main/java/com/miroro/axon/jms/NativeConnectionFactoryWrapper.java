/*
 * Loads a JMS ConnectionFactory class by its name, creates it through its no-argument constructor
 * and then configures it by reflection. Each entry in properties becomes a setter call with the
 * raw string value. Each entry in methodMap is then invoked with its list of values as arguments.
 * Connection creation is passed straight to that instance. Equality, hashing and ordering depend
 * on name alone, and toString leaves out any property whose key contains "password".
 */
package com.miroro.axon.jms;

import com.miroro.axon.utils.ObjectUtils;
import com.miroro.axon.utils.StringUtils;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

/**
 * Underlining native connection factories.
 *
 */
final class NativeConnectionFactoryWrapper implements ConnectionFactory,
        Comparable<NativeConnectionFactoryWrapper> {
    private static final Logger LOG = Logger.Factory.getLogger();
    private static final String SET = "set";

    /**
     * Set to true at the end of initialize, once a factory instance exists.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final String dataCenterName;
    private final String name;
    private final String nativeClassName;
    /**
     * Keys and values are cast to String in initialize and getPropertiesStr, so any other key or
     * value type fails there with ClassCastException.
     */
    private final Properties properties;
    /**
     * May be null. Each key is a method name and its list gives that call's arguments, in order.
     */
    private final Map<String, List<Object>> methodMap;
    /**
     * Volatile so that a thread calling createConnection sees the instance assigned by a later
     * call to initialize.
     */
    private volatile ConnectionFactory connectionFactory;

    public NativeConnectionFactoryWrapper(String dataCenterName, String name,
            String nativeClassName, Properties properties,
            Map<String, List<Object>> methodMap) throws IllegalAccessException,
            InstantiationException, ClassNotFoundException {
        this.dataCenterName = dataCenterName;
        this.name = name;
        this.nativeClassName = nativeClassName;
        this.properties = properties;
        this.methodMap = methodMap;

        // Runs during construction, so a class that can't be found or instantiated makes the
        // constructor throw.
        initialize();
    }

    void initialize() throws IllegalAccessException, InstantiationException,
            ClassNotFoundException {
        // The cast is unchecked. A class that doesn't implement ConnectionFactory fails with
        // ClassCastException when the new instance is assigned below.
        Class<ConnectionFactory> connectionFactoryClass = (Class<ConnectionFactory>) Class
                .forName(nativeClassName);
        connectionFactory = connectionFactoryClass.newInstance();

        // Hashtable.keys and get read only the entries held directly, so defaults attached to the
        // Properties are not applied.
        Enumeration keys = properties.keys();

        while (keys.hasMoreElements()) {
            String methodName = (String) keys.nextElement();
            String value = (String) properties.get(methodName);
            // The check is case-sensitive. "setHost" is used as it stands, while "brokerURL" goes
            // through StringUtils.capitalize with "set" put in front.
            if (!methodName.startsWith(SET)) {
                methodName = SET + StringUtils.capitalize(methodName);
            }
            // The value is passed as the raw string, leaving any conversion to handleRawValue. A
            // false result is only logged, and the loop goes on with the next key.
            boolean invoked = ObjectUtils.handleRawValue(methodName,
                    connectionFactory, value);
            if (!invoked)
                LOG.warn("Unable to invoke",
                        new Object[] { LogVar.with("method", methodName),
                                LogVar.with("class", nativeClassName) });
        }

        // Runs after every property setter, in the map's own iteration order.
        if (methodMap != null) {
            Set<String> methods = methodMap.keySet();
            for (String methodName : methods) {
                List<Object> values = methodMap.get(methodName);
                // Turns the list into an array for use as the argument list. A key mapped to a
                // null list throws NullPointerException here.
                Object[] arr = values.toArray(new Object[values.size()]);
                boolean invoked = ObjectUtils.invokeMethod(methodName,
                        connectionFactory, arr);
                if (!invoked)
                    LOG.warn("Unable to invoke",
                            new Object[] { LogVar.with("method", methodName),
                                    LogVar.with("class", nativeClassName) });
            }
        }
        
        if (connectionFactory != null) {
            initialized.set(true);
        }
    }

    public String getDataCenterName() {
        return this.dataCenterName;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Connection createConnection() throws JMSException {
        return connectionFactory.createConnection();
    }

    @Override
    public Connection createConnection(String userName, String password)
            throws JMSException {
        return connectionFactory.createConnection(userName, password);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        NativeConnectionFactoryWrapper that = (NativeConnectionFactoryWrapper) o;

        // Data center, class and properties are ignored, so two wrappers with the same name are
        // equal even across data centers.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(NativeConnectionFactoryWrapper o) {
        // Orders by name alone, which matches equals and hashCode.
        return name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return this.dataCenterName + ":" + this.name + ":"
                + this.nativeClassName + ":" + getPropertiesStr();
    }

    /**
     * Copies into a new Properties, so the wrapper's own properties stay unchanged.
     */
    private String getPropertiesStr() {
        Properties props = new Properties();
        for (Map.Entry<Object, Object> prop : this.properties.entrySet()) {
            // The match is case-insensitive on the key, so "trustStorePassword" and "PASSWORD" are
            // both left out of the string.
            if (((String) prop.getKey()).toLowerCase().contains("password")) {
                continue;
            }
            props.put(prop.getKey(), prop.getValue());
        }

        return props.toString();
    }

    public JMSContext createContext() {
        return null;
    }

    public JMSContext createContext(String userName, String password) {
        return null;
    }

    public JMSContext createContext(String userName, String password,
            int sessionMode) {
        return null;
    }

    public JMSContext createContext(int sessionMode) {
        return null;
    }
}
