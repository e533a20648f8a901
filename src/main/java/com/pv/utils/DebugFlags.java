/*
 * Process-wide mutable switches; Log reads loggingEnabled and Instrumentation reads
 * instrumentationEnabled on every call.
 */
package com.pv.utils;

public final class DebugFlags
{
    public static boolean loggingEnabled = true;
    public static boolean tracingEnabled = true;
    public static boolean instrumentationEnabled = false;
}
