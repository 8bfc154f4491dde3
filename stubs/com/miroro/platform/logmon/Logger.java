package com.miroro.platform.logmon;

import java.util.logging.Level;

/**
 * Stand-in for the platform's logging library (no registry serves it): a logger whose messages,
 * with their {@link LogVar} arguments, are handed on to java.util.logging.
 */
public final class Logger {

	private final java.util.logging.Logger delegate;

	private Logger(String name) {
		this.delegate = java.util.logging.Logger.getLogger(name);
	}

	public void info(String message, Object... args) {
		log(Level.INFO, message, args);
	}

	public void warn(String message, Object... args) {
		log(Level.WARNING, message, args);
	}

	public void error(String message, Object... args) {
		log(Level.SEVERE, message, args);
	}

	public void debugPrintf(String message, Object... args) {
		log(Level.FINE, message, args);
	}

	public void finerPrintf(String message, Object... args) {
		log(Level.FINER, message, args);
	}

	private void log(Level level, String message, Object... args) {
		if (!delegate.isLoggable(level)) {
			return;
		}
		StringBuilder text = new StringBuilder(String.valueOf(message));
		Throwable thrown = null;
		for (Object arg : args) {
			text.append(' ').append(arg);
			if (arg instanceof Throwable) {
				thrown = (Throwable) arg;
			} else if (arg instanceof LogVar && ((LogVar) arg).getValue() instanceof Throwable) {
				thrown = (Throwable) ((LogVar) arg).getValue();
			}
		}
		delegate.log(level, text.toString(), thrown);
	}

	/**
	 * Gives loggers named after the class that asks for them.
	 */
	public static final class Factory {

		private Factory() {
		}

		public static Logger getLogger() {
			return new Logger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
					.getCallerClass().getName());
		}

		public static Logger getLogger(Class<?> type) {
			return new Logger(type.getName());
		}
	}
}
