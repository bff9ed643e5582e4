/*
 * Static gate over Android logging: each method writes only when the global level is at or below
 * its own severity, compared by ordinal.
 */
package com.brilanex.app_sdk.loggers;

public final class Log
{
    public enum Level {Verbose, Debug, Info, Warn, Error, Assert, Disabled}

    /**
     * Starts as Disabled, the highest ordinal, so nothing is written until the level is lowered;
     * Assert also blocks every method here.
     */
    public static Level level = Level.Disabled;

    public static void debug(String tag, String message)
    {
        // With the level set to Warn, for example, ordinal 3 exceeds Debug's 1, so debug and info
        // calls are dropped while warnings and errors still go out.
        if (Log.level.ordinal() <= Level.Debug.ordinal())
            android.util.Log.d(tag, message);
    }

    public static void info(String tag, String message)
    {
        if (Log.level.ordinal() <= Level.Info.ordinal())
            android.util.Log.i(tag, message);
    }

    public static void warn(String tag, String message)
    {
        if (Log.level.ordinal() <= Level.Warn.ordinal())
            android.util.Log.w(tag, message);
    }

    public static void error(String tag, String message)
    {
        if (Log.level.ordinal() <= Level.Error.ordinal())
            android.util.Log.e(tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable iThrowable)
    {
        if (Log.level.ordinal() <= Level.Error.ordinal())
            android.util.Log.e(tag, message, iThrowable);
    }

    public static void warnWithException(String tag, String message, Exception iException)
    {
        if (Log.level.ordinal() <= Level.Warn.ordinal())
            android.util.Log.w(tag, message, iException);
    }
}
