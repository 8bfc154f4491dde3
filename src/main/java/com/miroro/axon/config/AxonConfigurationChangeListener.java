/*
 * Turns SCM change callbacks into reinit calls on one IConfigurable. A configuration change
 * carrying at least one change log calls reinit, and so does a change to a non-blank property
 * name. A JMSException from reinit is logged as a warning and not thrown back to the caller of the
 * listener.
 */
package com.miroro.axon.config;

import com.miroro.axon.IConfigurable;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeListener;
import com.miroro.platform.scm.client.listener.ChangeLog;

import java.util.List;

import javax.jms.JMSException;

/**
 * Class listens to CCM configuration changes related to messaging client
 */
final class AxonConfigurationChangeListener implements ChangeListener {
	private static final Logger LOGGER = Logger.Factory
			.getLogger();

	private IConfigurable configurable;

	public AxonConfigurationChangeListener(IConfigurable configurable) {
		this.configurable = configurable;
	}
	@Override
	public void configurationChanged(String configName,
			List<ChangeLog> changeLogs, Context context) {
		// An empty change list means nothing changed, so no reinit is made.
		if (!changeLogs.isEmpty()) {
			try {
				configurable.reinit();
			} catch (JMSException jmse) {
				LOGGER.warn(
						"Failed to reinit from the updated ccm configuration",
						LogVar.with("exception", jmse));
			}
		}
	}

	@Override
	public void configurationBeanChanged(String beanName,
			List<ChangeLog> changeLogs, Context scopeTemplate, Class<?> beanClass,
			Object bean) {
		
	}

	@Override
	public void propertyChanged(String propertyName, ChangeLog changeRecord,
			Context scopeTemplate) {
		// Blank names such as "  " are skipped, since trim leaves them empty.
		if (propertyName != null && !propertyName.trim().isEmpty()) {
			try {
				configurable.reinit();
			} catch (JMSException jmse) {
				LOGGER.warn(
						"Failed to reinit from the updated ccm configuration",
						LogVar.with("exception", jmse));
			}
		}
	}

}
