package com.miroro.axon.jms;

import com.miroro.axon.IConfigurable;
import com.miroro.axon.common.AppConstants;
import com.miroro.axon.config.AxonConfigurationProperties;
import com.miroro.axon.config.exception.AxonConfigException;
import com.miroro.axon.jms.referenceable.AxonJNDIBase;
import com.miroro.axon.jms.referenceable.AxonReferenceObjectFactory;
import com.miroro.axon.utils.AxonVersionUtil;
import com.miroro.axon.utils.StringUtils;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.scm.client.context.Context;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.naming.NamingException;
import javax.naming.Reference;

import org.dom4j.DocumentException;

/**
 * This instance is used to create JMS Connections.
 *
 */
public class AxonConnectionFactory extends AxonJNDIBase implements ConnectionFactory, IConfigurable {
    /**
     * the Log instance for calling the logging API.
     */
    private static final Logger LOG = Logger.Factory.getLogger();
    private static final String ERR_CN_FCT = "Unable to create underlying connection factory";
    private AxonConfiguration axonConfiguration;

    // once set (also by setConfiguration), init() does not load a configuration
    // again:
    // 1. a user-provided AxonConfiguration is not overwritten by one loaded
    // from SCM.
    // 2. a configuration is loaded from SCM only once, until setConfigName
    // resets it.
    /**
     * Initialized flag.
     */
    private boolean initialized = false;

    private String configurationLocation;
    private String defaultClientId;
    private boolean useSCMConfig;
    private String cloudName;
    private String configName;
    private Context scmContext;

    /**
     * Default constructor.
     */
    public AxonConnectionFactory() {
    }

    /**
     * Constructor with SCM flag.
     *
     * @param useSCMConfig use SCM config
     * @throws JMSException
     */
    public AxonConnectionFactory(boolean useSCMConfig) throws JMSException {
        // With false, no field is set and init() is not run, so the instance behaves like the
        // default constructor until configured.
        if (useSCMConfig) {
            this.useSCMConfig = useSCMConfig;
            // Cloud and config names come from JVM system properties read once here; later changes
            // to those properties are not seen.
            this.cloudName = System.getProperty(AxonConfigurationProperties.SYSTEM_PROPERTY_CLOUD_NAME);
            this.configName = System.getProperty(AxonConfigurationProperties.PROPERTY_CONFIG_NAME);
            init();
        }
    }

    /**
     * Constructor with config name.
     *
     * @param configName Name of configuration
     * @throws JMSException
     */
    public AxonConnectionFactory(String configName) throws JMSException {
        // The cast picks the private (String, String) constructor over the Context one, since a
        // bare null would be ambiguous.
        this((String)null, configName);
    }

    /**
     * Constructor with Cloud/Config names.
     *
     * @param cloudName Name of cloud
     * @param configName Name of configuration
     * @throws JMSException
     */
    private AxonConnectionFactory(String cloudName, String configName) throws JMSException {
        this.cloudName = cloudName;
        this.configName = configName;

        // SCM mode is forced here, and init() must follow it: init() loads from the cloud only
        // when useSCMConfig is set and the cloud properties exist.
        this.useSCMConfig = true;
        init();
    }

    /**
     * Constructor with Context/Config names.
     *
     * @param scmContext SCM Context
     * @param configName Name of configuration
     * @throws JMSException
     */
    public AxonConnectionFactory(Context scmContext, String configName) throws JMSException {
        // With a non-null context, initializeFromCloud loads through this context instead of the
        // cloud name.
        this.scmContext = scmContext;
        this.configName = configName;
        this.useSCMConfig = true;
        init();
    }

    /**
     * Constructor with Configuration object.
     *
     * @param axonConfiguration Configuration object
     * @throws JMSException
     */
    public AxonConnectionFactory(AxonConfiguration axonConfiguration) throws JMSException {
        // A null configuration leaves the factory uninitialized, and the first createConnection or
        // createContext then loads one via init().
        setConfiguration(axonConfiguration);
    }

    /**
     * change the configuration assigned to this AxonConnectionFactory at runtime
     * - WARNING: if there are already created Axon connections at this point,
     * they will NOT have their configuration replaced, only Axon connections
     * created after this method is called will have the new configuration in
     * use in them.
     *
     * @param axonConfiguration The new configuration to use.
     */
    public final synchronized void setConfiguration(AxonConfiguration axonConfiguration) {
        // A non-null configuration marks the factory initialized and turns off SCM mode, so init()
        // keeps it and never replaces it from SCM or a file.
        if (axonConfiguration != null) {
            this.initialized = true;
            this.useSCMConfig = false;
        }
        else {
            // Clearing the configuration lets the next init() load one again from SCM or from
            // configurationLocation.
            this.initialized = false;
        }

        this.axonConfiguration = axonConfiguration;
    }

    /**
     * set the configuration location - WARNING: using this method will set the
     * 'useSCMConfig' flag to false, and also remove the current AxonConfiguration.
     *
     * @param configurationLocation Location of configuration
     */
    public synchronized void setConfigurationLocation(String configurationLocation) {
        this.configurationLocation = configurationLocation;
        // A null location changes nothing else, so an existing configuration and the SCM mode stay
        // as they are.
        if (configurationLocation != null) {
            // setConfiguration(null) is called first, so the next init() reloads from the new
            // location; then useSCMConfig is cleared.
            setConfiguration(null);
            this.useSCMConfig = false;
        }
    }

    /**
     * set the SCM configName - WARNING: using this method will set
     * 'useSCMConfig' to TRUE, and also remove the current AxonConfiguration.
     *
     * @param configName ConfigName
     */
    public synchronized void setConfigName(String configName) {
        // A null name is ignored; otherwise the configuration is dropped so the next init()
        // reloads from SCM under the new name.
        if (configName != null) {
            setConfiguration(null);
            this.configName = configName;
            this.useSCMConfig = true;
        }
    }

    /**
     * initializes if the configuration exists by using the
     * AxonConfigurationUtil.
     *
     * @throws JMSException
     */
    final synchronized void init() throws JMSException {
        // Synchronized like the setters, so a configuration is loaded once and a configuration set
        // meanwhile is not overwritten; it returns early once a configuration is held.
        if (initialized) {
            return;
        }

        // In SCM mode without the runOnEnv/appName system properties, neither branch runs and the
        // not-initialized check below throws.
        if (this.useSCMConfig && this.hasCloudConfig()) {
            try {
                this.initializeFromCloud();
                if (this.axonConfiguration != null) {
                    this.initialized = true;
                }
            }
            catch (Exception ex) {
                LOG.warn("Failed to initialize from cloud configuration", LogVar.with("version", AxonVersionUtil.getVersion()), LogVar.with("cloudName", this.cloudName), LogVar.with("configName", this.configName), LogVar.with("exception", ex.getMessage()));
                LOG.debugPrintf("Failed to initialize from cloud configuration", ex);
                // This wraps the JMSException from initializeFromCloud in the unchecked
                // java.lang.IllegalStateException, so callers of init() see a runtime exception
                // here.
                throw new IllegalStateException("Failed to initialize from cloud configuration:" + ex.getMessage());
            }
        }
        else if (! this.useSCMConfig) {
            try {
                // An empty or null location loads the default configuration; otherwise the given
                // location is loaded.
                this.axonConfiguration = StringUtils.isEmpty(this.configurationLocation) ? AxonConfigurationUtil.loadConfigurationDefault() : AxonConfigurationUtil.loadConfiguration(this.configurationLocation);
                // The client id is taken from the policy, when it names one, only on this file
                // path; the SCM path leaves defaultClientId as it was.
                this.defaultClientId = org.apache.commons.lang3.StringUtils.defaultIfEmpty(this.axonConfiguration.getConnectionPolicy().getClientId(), this.defaultClientId);

                LOG.info("Messaging Configuration", LogVar.with("Configuration", this.axonConfiguration));
            }
            catch (AxonConfigException e) {
                // A document parse failure gives a checked javax.jms.IllegalStateException; any
                // other failure gives an unchecked one via logAndThrow.
                if (e.getCause() instanceof DocumentException) {
                    LOG.error("Unable to load configuration document", LogVar.with("configurationLocation", this.configurationLocation), LogVar.with("exception", e));
                    throw new javax.jms.IllegalStateException("Unable to read configuration document " + this.configurationLocation, e.getMessage());
                }
                logAndThrow(e, this.configurationLocation);
            }
            catch (Exception e) {
                logAndThrow(e, this.configurationLocation);
            }

            if (this.axonConfiguration != null) {
                this.initialized = true;
            }
        }

        // This is reached when a load returned null or the SCM properties are missing.
        if (!this.initialized) {
            throw new javax.jms.IllegalStateException("AxonConnectionFactory Not Initialized.");
        }
    }

    /**
     * re-initializes from cloud. Will throw a JMSException if this is not
     * configured to run against a cloud configuration, or if unable to
     * de-serialize the configuration.
     *
     * @throws JMSException e
     */
    @Override
    public synchronized void reinit() throws JMSException {
        // The flag is cleared before loading; if the load fails, the factory stays uninitialized
        // while keeping the old axonConfiguration object.
        initialized = false;
        initializeFromCloud();
    }

    /**
     * initializes from cloud, throws a JMSException when it cannot. Fails if
     * the cloud configuration system properties are not set; on success the
     * 'useSCMConfig' flag is set to true.
     *
     * @throws JMSException e
     */
    private synchronized void initializeFromCloud() throws JMSException {
        if (!this.hasCloudConfig()) {
            LOG.warn("Failed to initialize from cloud configuration", LogVar.with("version", AxonVersionUtil.getVersion()), LogVar.with("cloudName", this.cloudName), LogVar.with("configName", this.configName));
            throw new javax.jms.IllegalStateException("Failed to initialize from cloud configuration. Cloud name is " + this.cloudName + ", config name is " + this.configName);
        }
        try {
            // SCM mode is set before loading, so it stays on even when the load then fails.
            this.useSCMConfig = true;
            if (this.scmContext == null) {
                this.axonConfiguration = AxonConfigurationUtil.loadAxonConfigurationFromSCM(this.cloudName, this.configName, this);
            }
            else {
                this.axonConfiguration = AxonConfigurationUtil.loadAxonConfigurationFromSCM(this.scmContext, this.configName, this);
            }
            // Initialized is set even when the loader returns null, which init() checks separately
            // before setting its own flag.
            this.initialized = true;
        }
        catch (Exception ex) {
            LOG.warn("Failed to initialize from cloud configuration", LogVar.with("version", AxonVersionUtil.getVersion()), LogVar.with("cloudName", this.cloudName), LogVar.with("configName", this.configName), LogVar.with("exception", ex.getMessage()));
            LOG.debugPrintf("Failed to initialize from cloud configuration", ex);
            throw new javax.jms.IllegalStateException("Failed to initialize from cloud configuration." + ex.toString());
        }
    }

    /**
     * returns true if has cloud configuration, false otherwise.
     *
     * @return has cloud config
     */
    private boolean hasCloudConfig() {
        // Both system properties must be non-empty; cloudName and configName are not checked here.
        return org.apache.commons.lang3.StringUtils.isNotEmpty(System.getProperty(AppConstants.RUN_ON_ENV)) && org.apache.commons.lang3.StringUtils.isNotEmpty(System.getProperty(AppConstants.APPLICATION_NAME));
    }

    /**
     * Getter for Configuration object.
     *
     * @return Configuration object
     * @throws JMSException
     */
    public final synchronized AxonConfiguration getAxonConfiguration() throws JMSException {
        // A lazy load under the factory lock, so concurrent getters do not load twice.
        if (!this.initialized) {
            init();
        }
        return this.axonConfiguration;
    }

    /**
     * Creates an Axon Connection.
     *
     * @return a JMS connection
     * @throws JMSException in case of error creating the connection
     */
    @Override
    public Connection createConnection() throws JMSException {
        // Each connection takes the factory itself and reads its configuration from it, so later
        // setConfiguration calls affect only new connections.
        init();
        return new AxonConnection(this);
    }

    /**
     * Creates an Axon connection with user/password.
     *
     * @param userName the user name
     * @param password the password
     * @return a connection
     * @throws JMSException in case of error
     */
    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        init();
        return new AxonConnection(this, userName, password);
    }

    /**
     * Getter of default client Id.
     *
     * @return default client Id
     */
    public final synchronized String getClientId() {
        return this.defaultClientId;
    }

    /**
     * Setter of default client Id.
     *
     * @param clientId Client Id
     */
    public final synchronized void setClientId(String clientId) {
        this.defaultClientId = clientId;
    }

    /**
     * Getter of initialized flag.
     *
     * @return initialized flag
     */
    public final synchronized boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Getter of config file location.
     *
     * @return config file location
     */
    public synchronized String getConfigurationLocation() {
        return this.configurationLocation;
    }

    /**
     * Getter for Reference.
     *
     * @return Reference
     */
    @Override
    public Reference getReference() throws NamingException {
        return AxonReferenceObjectFactory.createReference(getClass().getName(), this);
    }

    /**
     * Restores settings from the Reference properties.
     *
     * @param props Properties
     */
    @Override
    public synchronized void buildFromProperties(Properties props) {
        // Null properties clear configName and cloudName; a configName turns SCM mode on, as
        // setConfigName does, and a non-null configurationLocation then drops the configuration
        // and SCM mode.
        this.configName = props.getProperty(AxonConfigurationProperties.PROPERTY_CONFIG_NAME);
        if (this.configName != null) {
            setConfigName(this.configName);
        }
        this.cloudName = props.getProperty(AxonConfigurationProperties.PROPERTY_CLOUD_NAME);
        setConfigurationLocation(props.getProperty("configurationLocation"));
        setClientId(props.getProperty("clientId"));
    }

    /**
     * Puts the settings into the Reference properties.
     *
     * @param props Properties
     */
    @Override
    public synchronized void populateProperties(Properties props) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.configName)) {
            props.put(AxonConfigurationProperties.PROPERTY_CONFIG_NAME, this.configName);
        }
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.cloudName)) {
            props.put(AxonConfigurationProperties.PROPERTY_CLOUD_NAME, this.cloudName);
        }
        // Kept only when on, so a factory rebuilt from the reference loads from SCM again.
        if (this.useSCMConfig) {
            props.put("useSCMConfig", Boolean.TRUE.toString());
        }
        // The location and client id are kept even when empty, while configName and cloudName are
        // kept only when non-empty.
        if (this.configurationLocation != null) {
            props.put("configurationLocation", this.configurationLocation);
        }
        if (this.defaultClientId != null) {
            props.put("clientId", this.defaultClientId);
        }
    }

    /**
     * Creates a connection context.
     *
     * @return A new AxonJMSContext object
     */
    @Override
    public JMSContext createContext() {
        // createContext cannot throw the checked JMSException, so init() failures are rethrown as
        // JMSRuntimeException.
        try {
            init();
            return new AxonJMSContext(this);
        }
        catch (JMSException ex) {
            LOG.error("Not able to create JMSContext. ", ex);
            throw new JMSRuntimeException("Not able to create JMSContext. " + ex.getMessage());
        }
    }

    /**
     * Creates a connection context with user/password.
     *
     * @param userName the user name
     * @param password the password
     * @return A new AxonJMSContext object
     */
    @Override
    public JMSContext createContext(String userName, String password) {
        try {
            init();
            return new AxonJMSContext(this, userName, password);
        }
        catch (JMSException ex) {
            LOG.error("Not able to create JMSContext. ", ex);
            throw new JMSRuntimeException("Not able to create JMSContext. " + ex.getMessage());
        }
    }

    /**
     * Creates a connection context.
     *
     * @param userName the user name
     * @param password the password
     * @param sessionMode A session mode
     * @return A new AxonJMSContext object
     */
    @Override
    public JMSContext createContext(String userName, String password, int sessionMode) {
        try {
            init();
            return new AxonJMSContext(this, userName, password, sessionMode);
        }
        catch (JMSException ex) {
            LOG.error("Not able to create JMSContext. ", ex);
            throw new JMSRuntimeException("Not able to create JMSContext. " + ex.getMessage());
        }
    }

    /**
     * Creates a connection context.
     *
     * @param sessionMode A session mode
     * @return A new AxonJMSContext object
     */
    @Override
    public JMSContext createContext(int sessionMode) {
        try {
            init();
            return new AxonJMSContext(this, sessionMode);
        }
        catch (JMSException ex) {
            LOG.error("Not able to create JMSContext. ", ex);
            throw new JMSRuntimeException("Not able to create JMSContext. " + ex.getMessage());
        }
    }

    /**
     * overriding the JNDIBase setName method to not do anything! since the axon
     * connection factory uses a lot of different properties (other than just
     * the passed in connection factory name), these properties are assembled
     * via the buildFromProperties and populateProperties methods.
     *
     * @param name n
     */
    @Override
    protected void setName(String name) throws javax.jms.IllegalStateException {
    }

    /**
     * Log and throw an IllegalStateException.
     *
     * @param ex exception
     * @param configurationLocation Location of configuration file
     */
    private void logAndThrow(Exception ex, String configurationLocation) {
        LOG.error(ERR_CN_FCT, LogVar.with("configurationLocation", configurationLocation), LogVar.with("exception", ex));
        // The message has the form "<ERR_CN_FCT> <location>:<cause>", for example "... factory
        // null:cause" when no location is set.
        throw new IllegalStateException(ERR_CN_FCT + ' ' + configurationLocation + ':' + ex.getMessage());
    }
}
