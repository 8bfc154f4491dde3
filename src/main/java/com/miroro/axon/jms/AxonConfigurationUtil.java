package com.miroro.axon.jms;

import com.miroro.axon.IConfigurable;
import com.miroro.axon.common.AppConstants;
import com.miroro.axon.config.AxonCloudConfigurationContext;
import com.miroro.axon.config.exception.AxonConfigException;
import com.miroro.axon.usage.AxonConfigUsagePolicy;
import com.miroro.axon.usage.AxonUsagePolicyType;
import com.miroro.axon.usage.limit.AxonConfigUsageLimitPolicy;
import com.miroro.axon.usage.limit.AxonLimitPolicyType;
import com.miroro.axon.usage.limit.AxonUsageLimitStrategy;
import com.miroro.axon.utils.ClasspathUrlHandler;
import com.miroro.axon.utils.StringUtils;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.context.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility for reading in a <tt>AxonConfiguration</tt> from XML.
 */
public final class AxonConfigurationUtil {
    /**
     * Axon configuration logger instance.
     */
    private static final Logger LOG = Logger.Factory.getLogger();
    /**
     * Default axon configuration resoure name.
     */
    private static final String DEFAULT_CONFIGURATION = "axon-configuration.xml";
    /**
     * Axon configuration xsd.
     */
    private static final String DEFAULT_XSD = "META-INF/axon-config-1.0.xsd";
    /**
     * Refusal of the SCM loaders when the cloud configuration system properties are not set.
     */
    private static final String ERR_NO_CLOUD_CONFIG = "Cloud configuration requires the system properties "
            + "com.miroro.platform.config.runOnEnv and com.miroro.platform.config.appName.";

    /**
     * This class is not meant to be instantiated.
     */
    private AxonConfigurationUtil() {

    }

    /**
     * Returns the value of the <code>name</code> attribute.
     * @param e name attribute
     * @return <code>name</code> value.
     */
    private static String getNameAttributeValue(final Element e) {
        return e.attributeValue("name");
    }

    /**
     * Parses <tt>dataCenter</tt> elements building an information map of
     * <tt>jmsClient</tt> connection factories to method name/values.
     *
     * @param dataCenter xml data center element
     * @param axonConfiguration axon configuration
     * @throws ClassNotFoundException if specified class name is not successfully
     *             instantiated
     */
    private static void parseDataCenter(final Element dataCenter, final AxonConfiguration axonConfiguration)
            throws ClassNotFoundException {
        final String dcName = getNameAttributeValue(dataCenter);

        // The data center is registered before its connections are parsed, so a
        // ClassNotFoundException from a later connection leaves it on the configuration without
        // that connection.
        final AxonDataCenter dc = axonConfiguration.addDataCenter(dcName);
        Iterator<Element> connectionIterator = dataCenter.elementIterator("connection");
        while (connectionIterator.hasNext()) {
            parseConnection(connectionIterator.next(), dc);
        }

    }

    /**
     * Parse connection XML Element into connection wrapper class
     * @param connection connection XML Element
     * @param dataCenter datacenter to which this connection belongs
     * @throws ClassNotFoundException if the connection class is not found
     */
    private static void parseConnection(final Element connection, final AxonDataCenter dataCenter)
            throws ClassNotFoundException {
        final String name = getNameAttributeValue(connection);
        final String className = connection.attributeValue("className");

        final Properties properties = new Properties();
        Iterator<Element> propertyIterator = connection.elementIterator("property");
        while (propertyIterator.hasNext()) {
            parseConnectionProperty(propertyIterator.next(), properties);
        }

        final Iterator<Element> methodIterator = connection.elementIterator("method");
        final Map<String, List<Object>> methodMap = new HashMap<String, List<Object>>();
        while (methodIterator.hasNext()) {
            parseConnectionMethod(methodIterator.next(), methodMap);
        }
        // The wrapper receives the class name, properties and method map; a missing className
        // attribute passes null.
        dataCenter.addNativeConnectionFactoryWrapper(name, className, properties, methodMap);
    }

    /**
     * Parses connection properties into a name/value map.
     * @param property properties as xml element
     * @param properties properties as name/value map
     */
    private static void parseConnectionProperty(final Element property, final Properties properties) {
        final String methodName = property.attributeValue("name");
        final String value = property.attributeValue("value");
        // Properties is a Hashtable, so a property element missing its name or value makes this
        // put throw NullPointerException.
        properties.put(methodName, value);
    }

    /**
     * Parses connection methods as lists of name/values.
     * @param property property as xml element
     * @param methodMap method name (key) and list of values (params) as map
     */
    private static void parseConnectionMethod(final Element property, final Map<String, List<Object>> methodMap) {
        final String methodName = property.attributeValue("name");
        // Repeated method elements with the same name append to one shared list, so two "setX"
        // entries with one param each give "setX" a list of two params.
        List<Object> params = methodMap.get(methodName);
        if (params == null) {
            params = new ArrayList<Object>();
            methodMap.put(methodName, params);
        }
        for (Iterator<Element> valueIterator = property.elementIterator("param"); valueIterator.hasNext();) {
            final Element valueElement = valueIterator.next();
            String value = valueElement.attributeValue("value");
            String type = valueElement.attributeValue("type");
            // A param with no type, or type "string", is kept as a String; "int" in any case is
            // parsed as an Integer; any other type is skipped silently, so the method receives
            // fewer params.
            if (type == null || "string".equals(type)) {
                params.add(value);
            }
            else if ("int".equalsIgnoreCase(type)) {
                // A non-numeric value with type "int" throws NumberFormatException, which is not
                // caught here and ends up wrapped in AxonConfigException by loadConfiguration.
                params.add(Integer.parseInt(value));
            }
        }
    }

    /**
     * Helper method that parses a String to a long value.
     * @param parseable string value parseable
     * @param defaultValue value to return if parseable is not parseable
     * @return the number if successful, defaultValue otherwise
     */
    private static long handleLong(final String parseable, final long defaultValue) {
        // Null input also throws NumberFormatException from Long.parseLong, so a missing attribute
        // returns defaultValue.
        try {
            return Long.parseLong(parseable);
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Helper method that parses a String to an integer value.
     * @param parseable string value parseable
     * @param defaultValue value to return if parseable is not parseable
     * @return the number if successful, defaultValue otherwise
     */
    private static int handleInteger(final String parseable, final int defaultValue) {
        try {
            // Null input throws NumberFormatException too, so a missing attribute returns
            // defaultValue.
            return Integer.parseInt(parseable);
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Parses XML connectionPolicy into {@link AxonConnectionPolicy}.
     * @param connectionPolicy xml connectionPolicy element
     * @return {@link AxonConnectionPolicy} instance
     */
    private static AxonConnectionPolicy parseConnectionPolicy(final Element connectionPolicy) {
        final String clientId = connectionPolicy.elementTextTrim("clientId"); // JMS client id
        final String topology = connectionPolicy.elementTextTrim("topology"); // Topology type
        final String loadBalancer = connectionPolicy.elementTextTrim("loadBalancer"); // Load Balancer type
        final String setCorrelationIDStr = connectionPolicy.elementTextTrim("setCorrelationID"); // set correlation id
        boolean setCorrelationID = false;
        // Only a case-insensitive "true" enables it; a missing element or any other text leaves it
        // false.
        if (setCorrelationIDStr != null) {
            setCorrelationID = "TRUE".equalsIgnoreCase(setCorrelationIDStr);
        }

        // When client initial connection attempt fails, number of attempts to
        // occur within connectionResetTimeout milliseconds.
        final String connectionAttemptCount = connectionPolicy.attributeValue("connectionAttemptCount");
        // Number of milliseconds between attempts.
        final String connectionAttemptDelay = connectionPolicy.attributeValue("connectionAttemptDelay");
        // When client initial connection attempt fails, total number of
        // milliseconds to stop attempting attempts.
        final String connectionResetTimeout = connectionPolicy.attributeValue("connectionResetTimeout");
        // Number of milliseconds from initial failure clients will attempt to
        // return to primary dc. (primary dc is the first in the list)
        final String primaryDCRecoveryTimeout = connectionPolicy.attributeValue("primaryDCRecoveryTimeout");

        // When client reconnect fails, number of attempts to occur.
        final String reconnectAttemptCount = connectionPolicy.attributeValue("reconnectAttemptCount");
        // Number of milliseconds between reconnect attempts.
        final String reconnectAttemptDelay = connectionPolicy.attributeValue("reconnectAttemptDelay");

        // Missing or non-numeric attributes fall back to defaults: 1000 attempts, 1000 ms apart,
        // stopped after 30000 ms, primary dc recovery after 300000 ms, and 1000 reconnects 1000 ms
        // apart.
        return new AxonConnectionPolicy(
                handleInteger(connectionAttemptCount, AxonConnectionPolicy.DEFAULT_CONNECTION_ATTEMPT_COUNT),
                handleLong(connectionAttemptDelay, AxonConnectionPolicy.DEFAULT_CONNECTION_ATTEMPT_DELAY),
                handleLong(connectionResetTimeout, AxonConnectionPolicy.DEFAULT_CONNECTION_RESET_TIMEOUT),
                handleLong(primaryDCRecoveryTimeout, AxonConnectionPolicy.DEFAULT_PRIMARY_DC_RECOVERY_TIMEOUT),
                handleInteger(reconnectAttemptCount, AxonConnectionPolicy.DEFAULT_RECONNECT_ATTEMPT_COUNT),
                handleLong(reconnectAttemptDelay, AxonConnectionPolicy.DEFAULT_RECONNECT_ATTEMPT_DELAY), clientId,
                topology, loadBalancer, setCorrelationID);
    }

    /**
     * Parses XML UsagePolicy into {@link AxonConfigUsagePolicy}.
     * @param usagePolicy UsagePolicy as xml element
     * @return {@link AxonConfigUsagePolicy} instance
     */
    private static AxonConfigUsagePolicy parseUsagePolicy(final Element usagePolicy) {
        // Without a usagePolicy element every field takes its default (LIMIT, FACTORY,
        // WAIT_TIMEOUT, 20 connections, 90 sessions, timeouts of 3000 and 1000 ms). When the
        // element exists but a child is missing, the string is null and only the numeric fields
        // fall back to those defaults.
        final String policies =
                usagePolicy != null ? usagePolicy.elementTextTrim("policies") : AxonUsagePolicyType.LIMIT.name();
        final String limitStrategy =
                usagePolicy != null ? usagePolicy.elementTextTrim("limitStrategy")
                        : AxonUsageLimitStrategy.FACTORY.name();
        final String limitType =
                usagePolicy != null ? usagePolicy.elementTextTrim("limitType") : AxonLimitPolicyType.WAIT_TIMEOUT
                        .name();
        final String limitConnections = usagePolicy != null ? usagePolicy.elementTextTrim("limitConnections")
                : String.valueOf(AxonConfigUsageLimitPolicy.DEFAULT_CONNECTIONS_LIMIT);
        final String limitSessions = usagePolicy != null ? usagePolicy.elementTextTrim("limitSessions")
                : String.valueOf(AxonConfigUsageLimitPolicy.DEFAULT_SESSIONS_LIMIT);
        final String limitConnectionTimeout = usagePolicy != null ? usagePolicy.elementTextTrim("limitConnectionTimeout")
                : String.valueOf(AxonConfigUsageLimitPolicy.DEFAULT_CONNECTION_TIMEOUT);
        final String limitSessionTimeout = usagePolicy != null ? usagePolicy.elementTextTrim("limitSessionTimeout")
                : String.valueOf(AxonConfigUsageLimitPolicy.DEFAULT_SESSION_TIMEOUT);

        // A null or malformed value gives the same number as the absent-element default, e.g.
        // "abc" for limitSessions yields 90.
        final AxonConfigUsageLimitPolicy configUsageLimitPolicy = new AxonConfigUsageLimitPolicy(limitStrategy,
                limitType, handleInteger(limitConnections, AxonConfigUsageLimitPolicy.DEFAULT_CONNECTIONS_LIMIT),
                handleInteger(limitSessions, AxonConfigUsageLimitPolicy.DEFAULT_SESSIONS_LIMIT),
                handleLong(limitConnectionTimeout, AxonConfigUsageLimitPolicy.DEFAULT_CONNECTION_TIMEOUT),
                handleLong(limitSessionTimeout, AxonConfigUsageLimitPolicy.DEFAULT_SESSION_TIMEOUT));
        return new AxonConfigUsagePolicy(policies, configUsageLimitPolicy);
    }

    /**
     * Gets the axon-configuration.xml parser with the 1.0 schema features.
     * @return SaxReader
     * @throws SAXException exception
     * @throws IOException exception
     */
    private static SAXReader getReader() throws SAXException, IOException {
        SAXReader reader = new SAXReader(true);
        // Do not resolve external entities from the configuration document
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Schema validation is switched on only when the XSD is found on the classpath; without it
        // the reader still runs in validating mode but has no schema source. The schema is given by
        // its address, so the parser opens and closes it.
        URL xsd = AxonConfiguration.class.getClassLoader().getResource(DEFAULT_XSD);
        if (xsd != null) {
            reader.setFeature("http://apache.org/xml/features/validation/schema", true);
            reader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                    "http://www.w3.org/2001/XMLSchema");
            reader.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", new InputSource(xsd.toString()));
        }
        return reader;
    }

    /**
     * Loads <tt>AxonConfiguration</tt> from XML configuration. If
     * <code>configurationLocation</code> is <code>null</code> or empty a default
     * configuration location will be used.
     * The location format supported is a valid <code>java.net.URL</code>,
     * assuming a default <code>classpath:</code> protocol if none is specified.
     * <ul>
     * <li>resource location can be specified a <code>file://</code> URL</li>
     * </ul>
     * @param configurationLocation configuration resource location
     * @return <tt>AxonConfiguration</tt> instance
     * @throws AxonConfigException unrecoverable exceptions
     */
    public static AxonConfiguration loadConfiguration(final String configurationLocation) throws AxonConfigException {
        AxonConfiguration axonConfiguration = null;
        try {
            URL url = null;
            final String initialConfig = StringUtils.isEmpty(configurationLocation) ? DEFAULT_CONFIGURATION
                    : configurationLocation;
            // A single leading slash is dropped so "/foo.xml" resolves as the classpath resource
            // "foo.xml"; the colon check below runs on the stripped value.
            final String loc = initialConfig.startsWith("/") ? initialConfig.substring(1) : initialConfig;
            if (!loc.contains(":")) {
                // The handler is given the thread context class loader, so classpath locations
                // resolve against that loader rather than this class's loader.
                url = new URL(null, "classpath:" + loc, new ClasspathUrlHandler(Thread.currentThread()
                        .getContextClassLoader()));
            }
            else {
                url = new URL(null, loc);
            }
            // Log out the configuration
            LOG.info("Initializing Messaging Configuration.",
                    new Object[] {LogVar.with("configurationLocation", url.toString())});
            SAXReader reader = getReader();
            URLConnection urlConn = url.openConnection();
            // This throws IllegalStateException, which the final catch below wraps in
            // AxonConfigException.
            if (urlConn == null) {
                LOG.error("Messaging initialization failed. Configuration file not found or unable to read,",
                        new Object[] {LogVar.with("configurationLocation", url.toString())});
                throw new IllegalStateException("MaaS Messaging Configuration File," + url.toString() + " Not Found");
            }
            Document document;
            try (InputStream is = urlConn.getInputStream()) {
                document = reader.read(is);
            }
            Element root = document.getRootElement();

            String enableStats = root.attributeValue("enableStatistics");
            // Statistics are on only for a case-insensitive "true"; a missing attribute leaves
            // them off.
            boolean statsEnabled = "TRUE".equalsIgnoreCase(enableStats);

            String statsSampleSizeStr = root.attributeValue("statsSampleSize");
            int statsSampleSize = getStatsSampleSize(statsSampleSizeStr);

            // The connectionPolicy element is passed without a null check, so a document lacking
            // it fails with NullPointerException, which is wrapped in AxonConfigException;
            // usagePolicy may be absent.
            axonConfiguration =
                    new AxonConfiguration(parseConnectionPolicy(root.element("connectionPolicy")), statsEnabled,
                            parseUsagePolicy(root.element("usagePolicy")), statsSampleSize);

            // Every dataCenter element is read, in document order; the first is the active one.
            Iterator<Element> dataCenterIterator = root.elementIterator("dataCenter");
            while (dataCenterIterator.hasNext()) {
                parseDataCenter(dataCenterIterator.next(), axonConfiguration);
            }
            return axonConfiguration;
        }
        catch (MalformedURLException muex) {
            throw new AxonConfigException("Failed to load configuration due to malformed URL.", muex);
        }
        catch (IOException ioex) {
            throw new AxonConfigException("Failed to load configuration when reading/writing configuration file.", ioex);
        }
        catch (ClassNotFoundException cfex) {
            throw new AxonConfigException("Failed to load configuration due to class not found.", cfex);
        }
        catch (DocumentException dex) {
            throw new AxonConfigException("Failed to load configuration due to document issue.", dex);
        }
        catch (SAXException saxex) {
            throw new AxonConfigException("Failed to load configuration.", saxex);
        }
        catch (Exception ex) {
            throw new AxonConfigException("Failed to load configuration.", ex);
        }

    }

    /**
     * Loads default <tt>AxonConfiguration</tt> resource.
     * @return <tt>AxonConfiguration</tt> instance
     * @throws AxonConfigException axon configuration exceptions
     */
    public static AxonConfiguration loadConfigurationDefault() throws AxonConfigException {
        return loadConfiguration(DEFAULT_CONFIGURATION);
    }

    /**
     * Loads Axon Configuration from SCM.
     * @param cloudName Cloud Name
     * @param configName Configuration Name
     * @return AxonConfiguration
     * @throws JMSException
     */
    public static AxonConfiguration loadAxonConfigurationFromSCM(String cloudName, String configName,
            IConfigurable configurable) throws JMSException {
        return getAxonCloudConfigurationContext(cloudName, configName, configurable).getAxonConfiguration();
    }

    /**
     * Loads Axon Configuration from SCM.
     * @param scmContext SCMContext
     * @param configName Configuration Name
     * @return AxonConfiguration
     * @throws JMSException
     */
    public static AxonConfiguration loadAxonConfigurationFromSCM(Context scmContext, String configName,
            IConfigurable configurable) throws JMSException {
        return getAxonCloudConfigurationContext(scmContext, configName, configurable).getAxonConfiguration();
    }

    /**
     * Loads SCM Configuration.
     * @param cloudName Cloud Name
     * @param configName Configuration Name
     * @return Configuration object
     * @throws JMSException
     */
    public static Configuration loadSCMConfiguration(String cloudName, String configName, IConfigurable configurable)
            throws JMSException {
        return getAxonCloudConfigurationContext(cloudName, configName, configurable).getSCMConfiguration();
    }

    /**
     * Checks runOnEnv and appName System Properties for cloud config
     * @return true if both properties are set
     */
    private static boolean hasCloudConfig() {
        // Cloud config requires both runOnEnv and appName to be non-empty; either one alone counts
        // as absent.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(System.getProperty(AppConstants.RUN_ON_ENV))
                && org.apache.commons.lang3.StringUtils.isNotEmpty(
                        System.getProperty(AppConstants.APPLICATION_NAME))) {
            return true;
        }
        return false;
    }

    /**
     * Returns Configuration Context for Apps running on cloud.
     * @param cloudName Cloud Name
     * @param configName Configuration Name
     * @return AxonCloudConfigurationContext instance
     * @throws JMSException without cloud config
     */
    private static AxonCloudConfigurationContext getAxonCloudConfigurationContext(String cloudName, String configName,
            IConfigurable configurable) throws JMSException {
        // Both SCM loaders use this result, so without both system properties they are refused here.
        if (!hasCloudConfig()) {
            throw new javax.jms.IllegalStateException(ERR_NO_CLOUD_CONFIG);
        }
        AxonCloudConfigurationContext cloudConfigContext =
                new AxonCloudConfigurationContext(cloudName, configName, configurable);
        LOG.debugPrintf("Initializing MaaS Connection Factory from context",
                new Object[] {LogVar.with("CloudConfiguration", cloudConfigContext)});
        return cloudConfigContext;
    }

    /**
     * Returns Configuration Context for Apps running on cloud.
     * @param scmContext SCM Context
     * @param configName Configuration Name
     * @return AxonCloudConfigurationContext instance
     * @throws JMSException without cloud config
     */
    private static AxonCloudConfigurationContext getAxonCloudConfigurationContext(Context scmContext,
            String configName, IConfigurable configurable) throws JMSException {
        if (!hasCloudConfig()) {
            throw new javax.jms.IllegalStateException(ERR_NO_CLOUD_CONFIG);
        }
        AxonCloudConfigurationContext cloudConfigContext =
                new AxonCloudConfigurationContext(scmContext, configName, configurable);
        LOG.debugPrintf("Initializing MaaS Connection Factory from context",
                new Object[] {LogVar.with("CloudConfiguration", cloudConfigContext)});
        return cloudConfigContext;
    }

    /**
     * Parses the stats sample size, 0 if missing or not a number.
     */
    private static int getStatsSampleSize(String statsSampleSizeStr) {
        int statsSampleSize = 0;
        try {
            // Any failure, including a missing attribute, leaves the size at 0 and is logged only
            // at debug level.
            statsSampleSize = Integer.parseInt(statsSampleSizeStr);
        }
        catch (Exception ex) {
            LOG.debugPrintf("Unable to get the sample size for stats.", new Object[] {ex});
        }
        return statsSampleSize;
    }

}
