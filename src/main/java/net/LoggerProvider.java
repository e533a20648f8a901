/*
 * Builds an SLF4J logger for one class, backed by a microlog4android logger that an XML config
 * file can tune. The constructor names the logger and sets it to TRACE. createLogger then reads
 * the optional logfilename and loglevel elements from the config file and wraps the logger, or
 * returns NoOpLogger when DebugFlags.loggingEnabled is off.
 */
package net;

import com.pv.contsync.util.AppConstants;
import com.pv.utils.DebugFlags;
import pelmelix.logging.AndroidLogAppender;
import pelmelix.logging.LogFileConfig;

import com.google.code.microlog4android.Level;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.impl.MicrologLoggerAdapter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class LoggerProvider {
    
    /**
     * Logger.
     */
    private com.google.code.microlog4android.Logger logger;

    /**
     * Configuration path.
     */
    private String configPath;

    /**
     * Logger File Name.
     */
    private String logFileName;

    /**
     * Log Level.
     */
    private String logLevelName;

    public LoggerProvider(final String packageName, final String className) {
        // Drops the first eight characters, the word "package" plus one separator, so "package
        // net" with "Foo" gives "net.Foo".
        String name = packageName.substring("package".length() + 1) + "." + className;
        logger = com.google.code.microlog4android.LoggerFactory.getLogger(name);
        logger.a(name);
        configPath = AppConstants.ROOT_DIR + "/config.xml";
        logFileName = null;
        // TRACE stays the level unless createLogger later reads a valid loglevel entry.
        logger.setLevel(Level.TRACE);
        com.google.code.microlog4android.Logger.a(new AndroidLogAppender());
    }

    public final org.slf4j.Logger createLogger(final String configurationPath) {
        org.slf4j.Logger slf4jLogger;
        if (DebugFlags.loggingEnabled) {
            if (configPath == null) {
                configPath = configurationPath;
            }
            try {
                final FileInputStream inputStream = new FileInputStream(configPath);
                try {
                    final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(inputStream, null);
                    // The text event right after each matching start tag is taken as the value, so
                    // a later duplicate tag overwrites an earlier one.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && parser.getName().equals("logfilename")) {
                            parser.next();
                            logFileName = parser.getText();
                        }
                        else if (event == XmlPullParser.START_TAG && parser.getName().equals("loglevel")) {
                            parser.next();
                            logLevelName = parser.getText();
                        }
                    }
                    // These fields keep their values between calls, so a value read once is
                    // applied again by later calls even if the file no longer has it.
                    if (logFileName != null) {
                        final LogFileConfig config = new LogFileConfig();
                        config.initialize();
                        config.setFileName(logFileName);
                        com.google.code.microlog4android.Logger.a(config);
                    }
                    if (logLevelName != null) {
                        try {
                            // Uppercasing with the US locale keeps the mapping stable, so "debug"
                            // maps to DEBUG. An unknown name is ignored and the level stays as it
                            // was.
                            logger.setLevel(Level.valueOf(logLevelName.toUpperCase(Locale.US)));
                        }
                        catch (IllegalArgumentException e3) {
                        }
                    }
                }
                catch (XmlPullParserException e) {
                }
                catch (IOException e2) {
                }
            }
            catch (FileNotFoundException ex) {}
            // Reached even when the file is missing or unreadable, in which case the constructor's
            // defaults stay in place.
            slf4jLogger = new MicrologLoggerAdapter(logger);
        }
        else {
            slf4jLogger = new NoOpLogger();
        }

        return slf4jLogger;
    }
}
