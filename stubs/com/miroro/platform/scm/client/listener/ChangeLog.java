package com.miroro.platform.scm.client.listener;

/**
 * Stand-in for the configuration-service client (no registry serves it): one changed key of a
 * configuration, with its old and new value.
 */
public final class ChangeLog {

	private final String key;

	private final String oldValue;

	private final String newValue;

	public ChangeLog(String key, String oldValue, String newValue) {
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	@Override
	public String toString() {
		return key + ": " + oldValue + " -> " + newValue;
	}
}
