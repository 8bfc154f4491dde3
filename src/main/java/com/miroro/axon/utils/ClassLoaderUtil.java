package com.miroro.axon.utils;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * {@link ClassLoaderUtil} extends the {@link SecurityManager} to allow
 * determining the classloader of the calling class.
 * <p>
 * Class is intended to be used in code that needs the ClassLoader of the
 * calling code. This is not the same as the context ClassLoader of the current
 * thread.
 *
 */
public final class ClassLoaderUtil {

	private ClassLoaderUtil() {
	}

	/**
	 * Class which allows getting the class context.
	 */
	protected static final class Security extends SecurityManager {

		private Security() {
		}

		/**
		 * Will determine the class loader of the first class on the call stack
		 * that is neither this class nor ClassLoaderUtil.
		 *
		 * @return the ClassLoader or <code>null</code> when there was no caller
		 *         found
		 */
		ClassLoader getCallingClassLoader() {
			// getClassContext lists classes on the current stack, innermost first.
			Class[] stack = getClassContext();
			for (int i = 0; i < stack.length; i++) {
				// Skips frames of this nested class and of ClassLoaderUtil so the loader of the
				// nearest other caller is returned.
				if (stack[i] != Security.class && stack[i] != ClassLoaderUtil.class) {
					return stack[i].getClassLoader();
				}
			}
			return null;
		}
	}

	/**
	 * Shared instance, created once in a privileged block.
	 */
	protected static final Security SECURITY = (Security) AccessController
			.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					return new Security();
				}
			});

	/**
	 * Returns the ClassLoader of the calling class, falling back to the loader
	 * of this class.
	 *
	 * @return the ClassLoader to be used
	 */
	public static ClassLoader getLoader() {
		ClassLoader cl = SECURITY.getCallingClassLoader();
		// A null loader also covers classes on the bootstrap loader, which fall back here as well.
		if (cl == null) {
			cl = ClassLoaderUtil.class.getClassLoader();
		}
		return cl;
	}
}
