/*
 * Stand-in for microlog4android's Level (com.google.code.microlog4android), which no registry
 * serves: the log levels in rising order, OFF last.
 */
package com.google.code.microlog4android;

public enum Level {
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF
}
