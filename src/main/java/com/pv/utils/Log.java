/*
 * Thin wrapper over android.util.Log that drops every message while DebugFlags.loggingEnabled is
 * false; each method forwards its tag, text and optional throwable unchanged.
 */
package com.pv.utils;

public class Log
{
    public static void d( String tag, String string )
    {
        // The flag is read on every call, so toggling it takes effect on the next message.
        if (DebugFlags.loggingEnabled)
            android.util.Log.d( tag, string );
    }

    public static void e( String tag, String string )
    {
        if (DebugFlags.loggingEnabled)
           android.util.Log.e( tag, string );
    }

    public static void i( String tag, String string )
    {
        if (DebugFlags.loggingEnabled)
            android.util.Log.i( tag, string );
    }

    public static void w( String tag, String string )
    {
        if (DebugFlags.loggingEnabled)
            android.util.Log.w( tag, string );
    }

    public static void v( String tag, String string )
    {
        if (DebugFlags.loggingEnabled)
            android.util.Log.v( tag, string );
    }

    public static void d( String tag, String string, Throwable tr )
    {
        if (DebugFlags.loggingEnabled)
            android.util.Log.d( tag, string, tr );
    }

    public static void e( String tag, String string, Throwable tr )
    {
        if (DebugFlags.loggingEnabled)
           android.util.Log.e( tag, string, tr );
    }

    public static void w( String tag, String string, Throwable tr )
    {
        if (DebugFlags.loggingEnabled)
            android.util.Log.w( tag, string, tr );
    }

    public static String getStackTrace(Throwable tr)
    {
        // Gives an empty string instead of the formatted trace while logging is disabled.
        return (DebugFlags.loggingEnabled ? android.util.Log.getStackTraceString(tr) : "");
    }
}
