/*
 * Stand-in for microlog4android's LoggerFactory, which no registry serves: one Logger per name.
 */
package com.google.code.microlog4android;

import java.util.HashMap;
import java.util.Map;

public final class LoggerFactory {

	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	private LoggerFactory() {
	}

	public static synchronized Logger getLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			logger = new Logger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
}
