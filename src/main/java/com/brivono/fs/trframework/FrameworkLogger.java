/*
 * Static logging entry points for debug, info, warning and error calls, taking a class, tag,
 * message, long value or throwable; none of them use their arguments.
 */
package com.brivono.fs.trframework;

// Logging hooks; every method is a no-op.
final class FrameworkLogger
{
    /**
     * Loading this class creates one Constants instance, which holds no state and does nothing
     * else.
     */
    static
    {
        new Constants();
    }

    static void logDebugThrowable(Class clz, String msg, String tag, Throwable throwable)
    {
    }

    static void logDebug(Class clz, String msg, String tag)
    {
    }

    static void logErrorThrowable(Class clz, String tag, Throwable throwable)
    {
    }

    static void logInfoThrowable(Class clz, String tag, String msg, Throwable throwable)
    {
    }

    static void logInfo(Class clz, String tag, String msg)
    {
    }

    static void logLong(Class clz, long value, String tag)
    {
    }

    static void logWarningThrowable(Class clz, String tag, Throwable throwable)
    {
    }

    static final class Constants
    {
    }
}
