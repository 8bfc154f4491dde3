package com.miroro.platform.scm.client;

/**
 * Stand-in for the configuration-service client (no registry serves it): the order in which the
 * service looks a configuration up. This stand-in serves one source, so both orders find the same.
 */
public enum LookupOrder {
	CLIENT, CONSUMER_PROVIDER
}
