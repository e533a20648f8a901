package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

/**
 * Returns the name of the thread the log message request originated in.
 * 
 */
public final class ThreadPart implements PatternPart {

	public ThreadPart() {

	}

	@Override
	public final String format(String name, String timeStamp, long time, Level level, Object message, Throwable t) {
		// Reports the thread that calls format, which need not be the one that made the entry.
		return Thread.currentThread().getName();
	}
}
