package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

/**
 * Returns the throwable of the log entry, or the empty string if there is none.
 * 
 */
public final class ThrowablePart implements PatternPart {

	public ThrowablePart() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String format(String name, String timeStamp, long time, Level level, Object message, Throwable t) {
		// Uses toString only, so no stack trace is included; null yields the empty string.
		String threadMessage = (t != null) ? t.toString() : "";
		return threadMessage;
	}
}
