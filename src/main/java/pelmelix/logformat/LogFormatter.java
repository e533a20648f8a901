package pelmelix.logformat;

import com.google.code.microlog4android.Level;

/**
 * Turns one log entry into one line of text; each implementation chooses which arguments appear
 * and how.
 */
public interface LogFormatter {
	/**
	 * Formats a log entry into a string.
	 * 
	 * @param name
	 *            name of the log
	 * @param timeStamp
	 *            timestamp of the log entry
	 * @param time
	 *            the time of the log entry
	 * @param level
	 *            the log level associated with this message
	 * @param msg
	 *            the main message
	 * @param e
	 *            Throwable to format and include with message
	 * @return String Formatted log message string
	 */
	String format(String name, String timeStamp, long time, Level level, Object msg, Throwable e);
}
