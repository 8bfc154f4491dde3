package com.miroro.platform.scm.client;

import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeListener;
import com.miroro.platform.scm.client.listener.ChangeLog;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the configuration-service client (no registry serves it): one named configuration,
 * its flat keys and values, and the listeners that hear of its changes.
 */
public final class Configuration {

	private final String name;

	private final Context context;

	private final Properties values;

	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public Configuration(String name, Context context, Properties values) {
		this.name = name;
		this.context = context;
		this.values = values;
	}

	public String getString(String key) {
		return values.getProperty(key);
	}

	public Set<String> getKeys() {
		return new TreeSet<String>(values.stringPropertyNames());
	}

	public Context getContext() {
		return context;
	}

	public void addConfigurationListener(ChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Changes one key as the service would push a change, and tells every listener.
	 */
	public void setProperty(String key, String value) {
		String oldValue = values.getProperty(key);
		values.setProperty(key, value);
		List<ChangeLog> changes = Collections.singletonList(new ChangeLog(key, oldValue, value));
		for (ChangeListener listener : listeners) {
			listener.configurationChanged(name, changes, context);
		}
	}

	@Override
	public String toString() {
		return "Configuration [name=" + name + ", " + context + "]";
	}
}
