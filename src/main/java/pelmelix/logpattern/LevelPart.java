package pelmelix.logpattern;

import com.google.code.microlog4android.Level;

/**
 * Returns the Level of the log entry, or the empty string if there is none.
 * 
 */
public final class LevelPart implements PatternPart {


    public LevelPart() {

	}

    /**
     * {@inheritDoc}
     */
    @Override
    public final String format(String name, String timeStamp, long time, Level level, Object message, Throwable t) {
        // A null level yields the empty string, never null, so callers can append the result
        // directly.
        return (level != null) ? level.toString() : "";
    }

}
