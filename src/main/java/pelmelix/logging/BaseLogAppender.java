/*
 * Holds the enabled flag, which is false until a subclass sets it, and a formatter that starts as
 * a PatternFormatter. setFormatter rejects null, so the formatter is never set to null through it.
 */
package pelmelix.logging;

import pelmelix.logformat.PatternFormatter;
import pelmelix.logformat.LogFormatter;

public abstract class BaseLogAppender implements LogAppender {

	/** An appender Enabled flag. */
	protected boolean enabled;

	/** The appender output formatter. */
	protected LogFormatter formatter = new PatternFormatter();

	@Override
	public final void setFormatter(final LogFormatter formatter) throws IllegalArgumentException {
		if (formatter != null) {
			this.formatter = formatter;
		} else {
			throw new IllegalArgumentException("The formatter must not be null.");
		}
	}
}
