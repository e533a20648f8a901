package com.pv.contsync.util;

import android.os.Environment;

import java.io.File;

/**
 * Application constants.
 * 
 */
public final class AppConstants {
    /**
     * Not final, so it can be changed at runtime.
     */
    public static boolean DEBUG_MODE = false;
    /** Root folder, similar to a home directory. */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
            + "ContSync";

    /** The logger configuration file (net.LoggerProvider). */
    public static final String LOG_CONFIG = ROOT_DIR + File.separator + "config.xml";

    /**
     * The package's loggers pass this to createLogger, so they always receive null.
     */
    public static final String PLACEHOLDER = null;
}
