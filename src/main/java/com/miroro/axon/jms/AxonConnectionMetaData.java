package com.miroro.axon.jms;

import com.miroro.axon.utils.StringUtils;
import com.miroro.platform.logmon.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * Connection Metadata.
 *
 */
final class AxonConnectionMetaData implements ConnectionMetaData {
    /**
     * the Log instance for calling the logging API.
     */
    private static final Logger LOG = Logger.Factory.getLogger();

    private static final String KEY_JMS_V = "jms.version";
    private static final String KEY_JMS_MJ = "jms.version.major";
    private static final String KEY_JMS_MN = "jms.version.minor";
    private static final String KEY_PRV_N = "provider.name";
    private static final String KEY_PRV_V = "provider.version";
    private static final String KEY_PRV_MJ = "provider.version.major";
    private static final String KEY_PRV_MN = "provider.version.minor";
    private static final String KEY_PROP_NM = "provider.propertyNames";

    private static final String VERSION_FILE = "META-INF/axon-version.properties";
    private static AxonConnectionMetaData axonConnectionMetaData = null;

    private final Properties properties = new Properties();
    private final List<String> providerProperties = new ArrayList<>();

    /**
     * Default constructor.
     *
     * @throws IOException
     */
    private AxonConnectionMetaData() throws IOException {
        // When the resource is missing this stream is null and load throws a NullPointerException,
        // which the IOException catch in getInstance does not handle.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(VERSION_FILE)) {
            properties.load(is);
        }

        String propertyNames = properties.getProperty(KEY_PROP_NM);

        // A missing propertyNames key passes null to split; the result is added as is to the JMSX
        // names list.
        String[] values = StringUtils.split(propertyNames);
        Collections.addAll(this.providerProperties, values);
    }

    /**
     * Get the shared instance.
     *
     * @return shared AxonConnectionMetaData instance
     */
    public static AxonConnectionMetaData getInstance() {
        // The lazy creation is unsynchronized, so concurrent first callers may each build and
        // publish an instance.
        if (axonConnectionMetaData == null) {
            try {
                axonConnectionMetaData = new AxonConnectionMetaData();
            }
            catch (IOException e) {
                // After a failed load this returns null, and the next call tries loading again.
                LOG.warn("Unable to initialize AxonConnectionMetaData.", e);
            }
        }
        return axonConnectionMetaData;
    }

    /**
     * Major version of JMS specification which is supported.
     *
     * @return JMS Major vesion
     */
    @Override
    public int getJMSMajorVersion() throws JMSException {
        // A missing or non-numeric key makes parseInt throw NumberFormatException, not
        // JMSException.
        return Integer.parseInt(this.properties.getProperty(KEY_JMS_MJ));
    }

    /**
     * Minor version of JMS specification which is supported.
     *
     * @return JMS Minor vesion
     */
    @Override
    public int getJMSMinorVersion() throws JMSException {
        return Integer.parseInt(this.properties.getProperty(KEY_JMS_MN));
    }

    /**
     * String identifying the JMS provider.
     *
     * @return JMS provider name
     */
    @Override
    public String getJMSProviderName() throws JMSException {
        return this.properties.getProperty(KEY_PRV_N);
    }

    /**
     * String identifying the JMS specification version supported.
     *
     * @return JMS versionString
     */
    @Override
    public String getJMSVersion() throws JMSException {
        return this.properties.getProperty(KEY_JMS_V);
    }

    /**
     * Names for optional JMSXPROPERTY message properties supported.
     *
     * @return JMSXPROPERTY enum
     */
    @Override
    public Enumeration getJMSXPropertyNames() throws JMSException {
        // This is a fresh enumeration over the live list, which is filled only in the constructor.
        return Collections.enumeration(this.providerProperties);
    }

    /**
     * Major version of JMS provider.
     *
     * @return provider Major vesion
     */
    @Override
    public int getProviderMajorVersion() throws JMSException {
        return Integer.parseInt(this.properties.getProperty(KEY_PRV_MJ));
    }

    /**
     * Minor version of JMS provider.
     *
     * @return provider Minor vesion
     */
    @Override
    public int getProviderMinorVersion() throws JMSException {
        return Integer.parseInt(this.properties.getProperty(KEY_PRV_MN));
    }

    /**
     * String identifying Axon provider version.
     *
     * @return Axon version
     */
    @Override
    public String getProviderVersion() throws JMSException {
        return this.properties.getProperty(KEY_PRV_V);
    }
}
