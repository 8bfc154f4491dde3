package com.miroro.platform.logmon;

/**
 * Stand-in for the platform's logging library (no registry serves it): one named value of a log
 * message.
 */
public final class LogVar {

	private final String name;

	private final Object value;

	private LogVar(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public static LogVar with(String name, Object value) {
		return new LogVar(name, value);
	}

	Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
