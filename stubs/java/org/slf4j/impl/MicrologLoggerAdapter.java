/*
 * Stand-in for the slf4j binding of microlog4android (org.slf4j.impl.MicrologLoggerAdapter),
 * which no registry serves: an org.slf4j.Logger that hands each call to a microlog Logger.
 */
package org.slf4j.impl;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;

import org.slf4j.Marker;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

public final class MicrologLoggerAdapter extends LegacyAbstractLogger {

	private static final long serialVersionUID = 1L;

	private final transient Logger logger;

	public MicrologLoggerAdapter(Logger logger) {
		this.logger = logger;
		this.name = logger.getName();
	}

	@Override
	public boolean isTraceEnabled() {
		return logger.isEnabled(Level.TRACE);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isEnabled(Level.DEBUG);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isEnabled(Level.INFO);
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isEnabled(Level.WARN);
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isEnabled(Level.ERROR);
	}

	@Override
	protected String getFullyQualifiedCallerName() {
		return null;
	}

	@Override
	protected void handleNormalizedLoggingCall(org.slf4j.event.Level level, Marker marker, String pattern,
			Object[] arguments, Throwable throwable) {
		logger.log(Level.valueOf(level.name()), MessageFormatter.basicArrayFormat(pattern, arguments), throwable);
	}
}
