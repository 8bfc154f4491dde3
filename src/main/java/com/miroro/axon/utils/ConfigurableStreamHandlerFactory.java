package com.miroro.axon.utils;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A factory for creating ConfigurableStreamHandler objects.
 */
public class ConfigurableStreamHandlerFactory implements URLStreamHandlerFactory {
	/**
	 * Static, so every instance shares one registry and a put from any constructor is visible to
	 * all.
	 */
	static private final Map<String, URLStreamHandler> PROTOCOL_HANDLERS = new ConcurrentHashMap<String, URLStreamHandler>();

	/**
	 * Instantiates a new configurable stream handler factory.
	 */
	public ConfigurableStreamHandlerFactory() {
	}

	/**
	 * Instantiates a new configurable stream handler factory.
	 *
	 * @param protocol
	 *            the protocol
	 * @param urlHandler
	 *            the url handler
	 */
	public ConfigurableStreamHandlerFactory(String protocol, URLStreamHandler urlHandler) {
		// A later registration for the same protocol replaces the earlier handler.
		PROTOCOL_HANDLERS.put(protocol, urlHandler);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.net.URLStreamHandlerFactory#createURLStreamHandler(java.lang.
	 * String)
	 */
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Returns null for unregistered protocols, which lets the platform use its default
		// handler.
		return PROTOCOL_HANDLERS.get(protocol);
	}
}
