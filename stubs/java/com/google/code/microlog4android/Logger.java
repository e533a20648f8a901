/*
 * Stand-in for microlog4android's Logger, which no registry serves. Only the members the project
 * calls: a named logger with a level threshold and a tag, handing each record at or above its
 * level to the appenders added with the static a(LogAppender) (pelmelix.logging holds them).
 */
package com.google.code.microlog4android;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import pelmelix.logging.LogAppender;

public final class Logger {

	/** The appenders shared by all loggers, at most one of each class (the last one added). */
	private static final Map<Class<?>, LogAppender> appenders = new LinkedHashMap<Class<?>, LogAppender>();

	private final String name;
	private String tag = "Microlog";
	private Level level = Level.DEBUG;

	Logger(String name) {
		this.name = name;
	}

	/** Adds an appender for every logger and activates it. */
	public static void a(LogAppender appender) {
		try {
			appender.activate();
		} catch (IOException e) {
			return;
		}
		synchronized (appenders) {
			appenders.put(appender.getClass(), appender);
		}
	}

	/** Sets the tag the appenders write this logger's records under. */
	public void a(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean isEnabled(Level level) {
		return level != Level.OFF && this.level != Level.OFF && level.compareTo(this.level) >= 0;
	}

	public void log(Level level, Object message, Throwable t) {
		if (!isEnabled(level)) {
			return;
		}
		Collection<LogAppender> targets;
		synchronized (appenders) {
			targets = new java.util.ArrayList<LogAppender>(appenders.values());
		}
		long time = System.currentTimeMillis();
		for (LogAppender appender : targets) {
			appender.append(tag, name, time, level, message, t);
		}
	}
}
