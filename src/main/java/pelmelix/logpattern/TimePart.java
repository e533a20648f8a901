/*
 * Formats one log entry part as the decimal text of the numeric time and ignores every other
 * argument.
 */
package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

public final class TimePart implements PatternPart {

    public TimePart() {

    }

    @Override
    public final String format(String name, String timeStamp, long time, Level level, Object message, Throwable t) {
        return String.valueOf(time);
    }

}
