/*
 * Error type built on WebdavException whose constructors write the message and URL to a
 * class-level slf4j logger at error level.
 */
package com.pv.contsync.util;

import net.LoggerProvider;

import com.pv.contsync.webdav.WebdavException;

public class CSException extends WebdavException {
	private static final long serialVersionUID = 1L;
	/** LOGGER for this file. */
	private static final org.slf4j.Logger LOG = new LoggerProvider(
			CSException.class.getPackage().toString(),
			CSException.class.getSimpleName()).createLogger(AppConstants.PLACEHOLDER);

	/**
	 * Delegates to the two-argument form, so the flag is not part of the log entry.
	 */
	public CSException( final String errString, final String url, final byte flag ) {
		this(errString, url);
	}

	public CSException( final String errString, final String url ) {
		LOG.error("Error: {} {} ({}) {}", new Object[] {errString, url, -1, null});
	}

}
