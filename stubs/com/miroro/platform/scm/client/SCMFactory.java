package com.miroro.platform.scm.client;

import com.miroro.platform.scm.client.api.SCM;

/**
 * Stand-in for the configuration-service client (no registry serves it): gives the one client of
 * this JVM.
 */
public final class SCMFactory {

	private static final SCM SCM_INSTANCE = new SCM();

	private SCMFactory() {
	}

	public static SCM getSCM() {
		return SCM_INSTANCE;
	}
}
