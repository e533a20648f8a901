/*
 * The contract for log outputs: append writes one record, activate enables output, and
 * setFormatter chooses the formatting.
 */
package pelmelix.logging;

import com.google.code.microlog4android.Level;

import java.io.IOException;

import pelmelix.logformat.LogFormatter;

public interface LogAppender {

	public abstract void append(String tag, String requestor, long timeStamp, Level level, Object msg, Throwable exception);

	public abstract void activate() throws IOException;

	public abstract void setFormatter(LogFormatter formatter);
}
