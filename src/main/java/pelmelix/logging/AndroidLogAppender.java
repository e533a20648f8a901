/*
 * Writes formatted log records to android.util.Log. DEBUG and TRACE use d, INFO uses i, WARN uses
 * w, and ERROR and FATAL use e, while OFF writes nothing. Nothing is written until activate sets
 * enabled.
 */
package pelmelix.logging;

import android.util.Log;

import com.google.code.microlog4android.Level;

import java.io.IOException;

import pelmelix.logformat.LogFormatter;

public final class AndroidLogAppender extends BaseLogAppender {

	@Override
	public final void append(final String tag, final String logger, final long time, final Level level, final Object message, final Throwable exception) {

		// The formatter is read into a local once, so the null check and the format call use the
		// same object.
		final LogFormatter formatter = this.formatter;
		if (this.enabled && formatter != null) {

			String msg = null;
			switch(level) {
			case DEBUG:
			case TRACE:
				// The first format argument is always null; the tag is handed to Log directly
				// instead.
				msg = formatter.format(null, logger, time, level, message, exception);
				Log.d(tag, msg);
				break;
			case INFO:
				msg = formatter.format(null, logger, time, level, message, exception);
				Log.i(tag, msg);
				break;
			case WARN:
				msg = formatter.format(null, logger, time, level, message, exception);
				Log.w(tag, msg);
				break;
			case ERROR:
			case FATAL:
				msg = formatter.format(null, logger, time, level, message, exception);
				Log.e(tag, msg);
				break;
			case OFF:
			default:
				break;
			}
		}
	}

	@Override
	public final void activate() throws IOException {
		this.enabled = true;
	}
}
