package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

/**
 * Interface providing a single method to be implemented by classes that
 * format one part of a log entry.
 * 
 * 
 */
public interface PatternPart {
	/**
	 * Returns the formatted string segment of the log entry.
	 * 
	 * @param name
	 *            name of the log
	 * @param timeStamp
	 *            timestamp of the log entry
	 * @param time
	 *            the time of the log entry
	 * @param level
	 *            the log level associated with this message
	 * @param message
	 *            the main message
	 * @param t
	 *            the throwable
	 * 
	 * @return String Formatted segment of the log entry
	 */
	String format(String name, String timeStamp, long time, Level level, Object message, Throwable t);
}
