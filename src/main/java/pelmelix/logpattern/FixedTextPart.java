package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

/**
 * Returns a fixed text for every log entry.
 * 
 */
public final class FixedTextPart implements PatternPart {

	/**
	 * Text to be inlined into the message directly.
	 */
	private String text = "";
	
	public FixedTextPart() {
	}

	
	/**
	 * Set the string to be "inserted" as text.
	 * 
	 * @param text
	 *            String to insert into format string.
	 */
	public void setText(String text) {
		// Null is stored as given and later returned by format; the default is the empty string.
		this.text = text;
	}

	@Override
	public String format(String name, String timeStamp, long time, Level level, Object message, Throwable t) {
		// Ignores all entry data and returns the same text for every entry.
		return text;
	}
}
