package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

/**
 * Returns the name passed with the log entry.
 * 
 */
public final class NamePart implements PatternPart {

	public NamePart() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String format(String name, String timeStamp, long time, Level level, Object message, Throwable t) {

		// Returns the name unchanged, so a null name yields null, not the empty string.
		return name;
	}
}
