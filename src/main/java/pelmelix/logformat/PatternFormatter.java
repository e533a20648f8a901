/*
 * Builds one log line by appending the name, the time, the level in brackets, the message and the
 * throwable into one reused buffer.
 */
package pelmelix.logformat;

import com.google.code.microlog4android.Level;

/**
 * Simple Pattern formatter.
 * 
 * 
 */
public final class PatternFormatter implements LogFormatter {

	StringBuffer buffer = new StringBuffer(256);
	private String separator = "-";

	public PatternFormatter() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String format(String name, String timeStamp, long time, Level level, Object msg, Throwable e) {
		// The buffer is kept between calls, so it is emptied first; for example, name "app", time
		// 5, message "hi" and no level give "app 5:-hi".
		if (buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}

		if (name != null) {
			buffer.append(name);
			buffer.append(' ');
		}

		buffer.append(time);
		buffer.append(':');

		if (level != null) {
			buffer.append('[');
			buffer.append(level);
			buffer.append(']');
		}

		if (msg != null) {
			buffer.append(separator);
			buffer.append(msg);
		}

		// if e is set, append it too
		if (e != null) {
			buffer.append(separator);
			buffer.append(e);
		}

		return buffer.toString();
	}

}
