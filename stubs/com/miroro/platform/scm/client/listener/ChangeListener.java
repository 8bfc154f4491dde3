package com.miroro.platform.scm.client.listener;

import com.miroro.platform.scm.client.context.Context;

import java.util.List;

/**
 * Stand-in for the configuration-service client (no registry serves it): what a configuration's
 * listeners are told when the service pushes a change.
 */
public interface ChangeListener {

	void configurationChanged(String configName, List<ChangeLog> changeLogs, Context context);

	void configurationBeanChanged(String beanName, List<ChangeLog> changeLogs, Context scopeTemplate,
			Class<?> beanClass, Object bean);

	void propertyChanged(String propertyName, ChangeLog changeRecord, Context scopeTemplate);
}
