package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

/**
 * Returns the message of the log entry, or the empty string if there is none.
 * 
 */
public final class MessagePart implements PatternPart {

	public MessagePart() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String format(String name, String timeStamp, long time, Level level, Object message, Throwable t) {
		// A null message becomes the empty string; otherwise the message's own toString decides
		// the text.
		String message2 = (message != null) ? message.toString() : "";
		return message2;
	}

}
