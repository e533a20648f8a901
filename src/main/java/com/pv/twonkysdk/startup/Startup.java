/*
 * Declares a startup service that reports a version string for each library, keyed by LibraryKey,
 * exposes a set of Runnable shutdown observers, and turns logging on or off. StartupData carries
 * the logging settings; the shorter constructors keep the field defaults.
 */
package com.pv.twonkysdk.startup;

import com.pv.service.ServiceInterface;

import java.util.HashMap;
import java.util.Set;

/**
 * Names StartupData as both the default and the session data type for this service.
 */
@ServiceInterface(defaultSessionDataType = Startup.StartupData.class, 
sessionDataType = Startup.StartupData.class)

public interface Startup {
	// Library get version
	public static enum LibraryKey
	{		
		NMC("nmc"),
		TMS("tms");
		
		String mValue;
		
		LibraryKey(String value) {
			mValue = value;
		}
		
		/**
		 * Returns the lowercase string bound to the constant: TMS gives "tms", while name() would
		 * give "TMS".
		 */
		public final String toValue() {
			return mValue;
		}
	};

	// Retrieve the map with the version for each library
	HashMap<LibraryKey, String> getLibraryVersion();

	Set<Runnable> getShutdownObservers();

	public class StartupData {
		
		/**
		 * These defaults hold when a shorter constructor is used: logging off, source 1, level 2,
		 * no log file.
		 */
		private boolean loggingEnabled = false;
		private int loggingSource = 1; 
		private int loggingLevel = 2;
		private String logFile = null;

		public StartupData() {
		}

		public StartupData(boolean loggingEnabled) {
			this.loggingEnabled = loggingEnabled;
		}

		/**
		 * Sets all four logging fields; a null recvLogFile leaves logFile at its default null.
		 */
		public StartupData(boolean loggingEnabled, int loggingSrc, int loggingLevel, String recvLogFile) {
			this.loggingEnabled = loggingEnabled;
			this.loggingSource = loggingSrc;
			this.loggingLevel = loggingLevel;
			this.logFile = recvLogFile;
		}
		
		public boolean isLoggingEnabled() {
			return this.loggingEnabled;
		}
	
		public int getLoggingSource() {
			return this.loggingSource;
		}
		
		public int getLoggingLevel() {
			return this.loggingLevel;
		}
		
		public String getLogFile() {
			return this.logFile;
		}
	}
	
	/** Enables/disables logging service startup
	 * 
	 * @param loggingEnabled
	 */
	void setLoggingEnabled(boolean loggingEnabled);

	/** Returns whether logging has been enabled or not
	 * 
	 */
	boolean isLoggingEnabled();
	
}
