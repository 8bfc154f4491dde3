/*
 * Looks up one named messaging configuration in SCM and either builds an AxonConfiguration from it
 * or returns the raw Configuration. Each constructor makes a fresh SCM context fixed to the maas
 * service: one starts from a cloud name, the other copies a caller's context. Both resolve names
 * from arguments, system properties or defaults. Every successful fetch passes through
 * addConfigurationListener, which uses the static LISTENING set shared by all instances. That set
 * ensures a component gets at most one AxonConfigurationChangeListener per configuration, and that
 * listener calls reinit on the component when SCM reports a change.
 */
package com.miroro.axon.config;

import com.miroro.axon.IConfigurable;
import com.miroro.axon.config.builder.AxonConfigurationBuilder;
import com.miroro.axon.jms.AxonConfiguration;
import com.miroro.axon.jms.AxonJMSException;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.SCMFactory;
import com.miroro.platform.scm.client.api.SCM;
import com.miroro.platform.scm.client.context.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the messaging configuration for a config name from SCM under the maas service and
 * builds an AxonConfiguration from it; the first fetch of a configuration for a component
 * registers a change listener that calls reinit on that component.
 */
public final class AxonCloudConfigurationContext {

	private static final Logger LOG = Logger.Factory.getLogger();

	/**
	 * The configurations listened to, each with the component its listener reinitialises.
	 */
	private static final Set<List<Object>> LISTENING = ConcurrentHashMap.newKeySet();

	/**
	 * Never null or empty after construction, because setConfigName falls back to a system
	 * property and then to a default name.
	 */
	private String configName;
	/**
	 * Stays null when built from a caller's context, and may be null in the other constructor if
	 * neither the argument nor the system property gives a name.
	 */
	private String cloudName;
	private Context context = null;
	/**
	 * Holds the last Configuration fetched; every getter call replaces it, and it forms half of
	 * the LISTENING key.
	 */
	private Configuration scmConfig = null;

	private IConfigurable configurable = null;

	/**
	 * Initialised before either constructor body runs, which is why both constructors can create
	 * their context from it.
	 */
	private SCM scmInstance = SCMFactory.getSCM();

	/**
	 * Set only by the constructor that copies a caller's SCM context; it switches the lookup order
	 * from CONSUMER_PROVIDER to CLIENT in getAxonConfiguration and getSCMConfiguration.
	 */
	private boolean isClientLookupOrder = false;
	public AxonCloudConfigurationContext(final String cloudName, final String configName,
			final IConfigurable configurable) {
		this.context = scmInstance.getNewContext();
		this.setCloudName(cloudName);
		this.setConfigName(configName);
		this.configurable = configurable;
		this.context.setService(AxonConfigurationProperties.MAAS_SERVICE_NAME);

	}
	
	/**
	 * Copies the caller's context, sets its environment again from the source and replaces its
	 * service with maas, so lookups stay under maas whatever service the caller named; the cloud
	 * name is left null here.
	 */
	public AxonCloudConfigurationContext(final Context scmContext, final String configName,
			final IConfigurable configurable) {
		this.context = scmInstance.getNewContext(scmContext);
		this.context.setEnvironment(scmContext.getEnvironment());
		this.context.setService(AxonConfigurationProperties.MAAS_SERVICE_NAME);
		this.setConfigName(configName);
		this.configurable = configurable;
		this.isClientLookupOrder = true;
	}

	/**
	 * Example: null or "" with the system property unset gives "messaging"; a non-empty argument
	 * wins over the property.
	 */
	private void setConfigName(final String configName) {
		String cfgName = configName;
		if (StringUtils.isEmpty(cfgName)) {
			cfgName = System
					.getProperty(AxonConfigurationProperties.SYSTEM_PROPERTY_CONFIG_NAME);
		}
		if (StringUtils.isEmpty(cfgName)) {
			cfgName = AxonConfigurationProperties.MAAS_MESSAGING_CONFIGURATION_NAME;
		}
		this.configName = cfgName;
	}

	public String getConfigName() {
		return this.configName;
	}

	public String getCloudName() {
		return this.cloudName;
	}

	/**
	 * Unlike the config name there is no default, so the result may be null when the argument is
	 * empty and the system property is unset.
	 */
	private void setCloudName(final String cloudName) {
		String cldName = cloudName;
		if (StringUtils.isEmpty(cldName)) {
			cldName = System
					.getProperty(AxonConfigurationProperties.SYSTEM_PROPERTY_CLOUD_NAME);
		}
		this.cloudName = cldName;
	}

	@Override
	public String toString() {
		// super.toString adds Object's identity form, so two equal contexts still print
		// differently.
		return "AxonCloudConfigurationContext [configName=" + getConfigName()
				+ ", cloudName=" + getCloudName() + ", serviceNames="
				+ AxonConfigurationProperties.MAAS_SERVICE_NAME + ", " + super.toString() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Built from the names alone, matching equals below.
		int result = 1;
		result = prime * result
				+ ((this.cloudName == null) ? 0 : this.cloudName.hashCode());
		result = prime * result
				+ ((this.configName == null) ? 0 : this.configName.hashCode());
		return result;
	}

	/**
	 * Only cloudName and configName are compared; context, configurable and lookup order play no
	 * part, so instances from different constructors can be equal. A null name matches only
	 * another null name.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AxonCloudConfigurationContext other = (AxonCloudConfigurationContext) obj;
		if (this.cloudName == null) {
			if (other.cloudName != null)
				return false;
		} else if (!this.cloudName.equals(other.cloudName)) {
			return false;
		}
		if (this.configName == null) {
			if (other.configName != null) {
				return false;
			}
		} else if (!this.configName.equals(other.configName)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null only when the context is null; a missing configuration throws
	 * IllegalStateException instead. Each call fetches from SCM again and builds a new
	 * AxonConfiguration.
	 */
	public AxonConfiguration getAxonConfiguration() throws JMSException {
		if (this.context != null && this.configName != null) {
			if (isClientLookupOrder) {
				this.scmConfig = this.scmInstance.getConfiguration(this.context, this.configName,
						LookupOrder.CLIENT);
			} else {
				this.scmConfig = this.scmInstance.getConfiguration(this.context, this.configName,
						LookupOrder.CONSUMER_PROVIDER);
			}
			if (this.scmConfig == null) {
				LOG.error(AxonConfigurationProperties.MSG_CONFIGURATION_NOT_FOUND);
				throw new IllegalStateException(
						AxonConfigurationProperties.MSG_CONFIGURATION_NOT_FOUND);
			}
			// Registered before building, so a configuration that then fails to build is still
			// watched and a later change can trigger reinit.
			addConfigurationListener();
			LOG.debugPrintf("Messaging configuration from ccm", LogVar.with(
					"configurationRequest", this.cloudName), LogVar.with(
					"configuration", this.scmConfig));
			return cloudInit(this.scmConfig);
		} else {
			return null;
		}
	}

	/**
	 * Uses the same lookup order as getAxonConfiguration and returns the raw SCM Configuration
	 * without building it.
	 */
	public Configuration getSCMConfiguration() throws JMSException {
		if (this.context != null && this.configName != null) {
			this.scmConfig = this.scmInstance.getConfiguration(this.context, this.configName,
					isClientLookupOrder ? LookupOrder.CLIENT : LookupOrder.CONSUMER_PROVIDER);
			if (this.scmConfig == null) {
				LOG.error(AxonConfigurationProperties.MSG_CONFIGURATION_NOT_FOUND);
				throw new IllegalStateException(
						AxonConfigurationProperties.MSG_CONFIGURATION_NOT_FOUND);
			}
			addConfigurationListener();
			LOG.debugPrintf("Messaging configuration from ccm", LogVar.with(
					"configurationRequest", this.cloudName), LogVar.with(
					"configuration", this.scmConfig));
			return this.scmConfig;
		} else {
			return null;
		}
	}

	/**
	 * After construction this is maas, since both constructors set that service.
	 */
	public String getServiceName() {
		if (context != null) {
			return context.getService();
		} else {
			return null;
		}
	}

	public String getScopePath() {
		if (context != null) {
			return context.getScopePath();
		} else {
			return null;
		}
	}
	
	public String getEnvironment() {
		if (context != null) {
			return context.getEnvironment();
		} else {
			return null;
		}
	}
	
	/**
	 * A component listens once to each configuration it loads: the reloads that its reinit makes
	 * add no second listener, so one change gives one reinit.
	 */
	private void addConfigurationListener() {
		// Arrays.asList gives a list whose equals and hashCode go element by element, so the key
		// matches an equal configuration paired with an equal component, and add returns false
		// when that pair is already present.
		if (LISTENING.add(Arrays.asList(this.scmConfig, this.configurable))) {
			this.scmConfig.addConfigurationListener(new AxonConfigurationChangeListener(
					this.configurable));
		}
	}

	private AxonConfiguration cloudInit(final Configuration configuration)
			throws JMSException {
		try {
			// Any exception from the builder, checked or unchecked, is wrapped in
			// AxonJMSException, so build failures reach callers as that one type.
			return AxonConfigurationBuilder.from(configuration);
		} catch (Exception ex) {
			throw new AxonJMSException(ex);
		}
	}

}
