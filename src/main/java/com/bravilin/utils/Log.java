/*
 * Static logging front end that sends every message to a file-backed QliqLogger. Each public level
 * method (v, d, i, w, e, wtf) first asks shouldLog, then passes the message to one of the private
 * log overloads. An Object message becomes its string form, or a stack trace if it is a Throwable.
 * The Throwable variants append the stack trace to the message text. Every path ends in the
 * tag/format overload, which adds a "[tag] " prefix and picks the logger call by priority. When no
 * tag is given, one is built from the caller's class, method and line number. configure must run
 * first; until then the final step throws, and that exception is caught and printed to the
 * platform log.
 */
package com.bravilin.utils;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log class to provide debug logging.
 */
public class Log
{
    @SuppressWarnings("UnusedDeclaration")
    protected Log()
    {
    }

    /**
     * Created by configure and null until then.
     */
    private static QliqLogger sLogger;

    public static String BUILD_VERSION = "v2";

    private static final String TAG = "";

    private static String _tag;

    /**
     * Null is treated as debug by isDebug; nothing in this class assigns it or _tag.
     */
    private static Boolean _debug;

    /**
     * These values match android.util.Log's priority constants. Only DEBUG, INFO, WARN and ERROR
     * have their own branch in the dispatcher; the other levels are written as info.
     */
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;
    private static final int ASSERT = 7;

    public static void v(Object msg)
    {
        if(shouldLog(Log.VERBOSE))
            log(Log.VERBOSE, msg);
    }

    public static void v(String format, Object... args)
    {
        if(shouldLog(Log.VERBOSE))
            log(Log.VERBOSE, format, args);
    }

    public static void v(String tag, String format, Object... args)
    {
        if(shouldLog(Log.VERBOSE))
            log(Log.VERBOSE, tag, format, args);
    }

    public static void v(String tag, String msg, Throwable t)
    {
        if(shouldLog(Log.VERBOSE))
            log(Log.VERBOSE, tag, msg, t);
    }

    public static void d(Object msg)
    {
        if(shouldLog(Log.DEBUG))
            log(Log.DEBUG, msg);
    }

    public static void d(String format, Object... args)
    {
        if(shouldLog(Log.DEBUG))
            log(Log.DEBUG, format, args);
    }

    public static void d(String tag, String format, Object... args)
    {
        if(shouldLog(Log.DEBUG))
            log(Log.DEBUG, tag, format, args);
    }

    public static void d(String tag, String msg, Throwable t)
    {
        if(shouldLog(Log.DEBUG))
            log(Log.DEBUG, tag, msg, t);
    }

    public static void i(Object msg)
    {
        if(shouldLog(Log.INFO))
            log(Log.INFO, msg);
    }

    public static void i(String format, Object... args)
    {
        if(shouldLog(Log.INFO))
            log(Log.INFO, format, args);
    }

    /**
     * A call such as i(TAG, "text") with no further arguments resolves here with an empty args
     * array, so the text is logged as is and never formatted.
     */
    public static void i(String tag, String format, Object... args)
    {
        if(shouldLog(Log.INFO))
            log(Log.INFO, tag, format, args);
    }

    /**
     * When the third argument is a Throwable, this overload wins over the varargs one, and the
     * stack trace is appended to the message.
     */
    public static void i(String tag, String msg, Throwable t)
    {
        if(shouldLog(Log.INFO))
            log(Log.INFO, tag, msg, t);
    }

    public static void w(Object msg)
    {
        if(shouldLog(Log.WARN))
            log(Log.WARN, msg);
    }

    public static void w(String format, Object... args)
    {
        if(shouldLog(Log.WARN))
            log(Log.WARN, format, args);
    }

    public static void w(String tag, String format, Object... args)
    {
        if(shouldLog(Log.WARN))
            log(Log.WARN, tag, format, args);
    }

    public static void w(String tag, String msg, Throwable t)
    {
        if(shouldLog(Log.WARN))
            log(Log.WARN, tag, msg, t);
    }

    public static void e(Object msg)
    {
        if(shouldLog(Log.ERROR))
            log(Log.ERROR, msg);
    }

    public static void e(String format, Object... args)
    {
        if(shouldLog(Log.ERROR))
            log(Log.ERROR, format, args);
    }

    public static void e(String tag, String format, Object... args)
    {
        if(shouldLog(Log.ERROR))
            log(Log.ERROR, tag, format, args);
    }

    public static void e(String tag, String msg, Throwable t)
    {
        if(shouldLog(Log.ERROR))
            log(Log.ERROR, tag, msg, t);
    }

    public static void wtf(Object msg)
    {
        if(shouldLog(Log.ASSERT))
            log(Log.ASSERT, msg);
    }

    public static void wtf(String format, Object... args)
    {
        if(shouldLog(Log.ASSERT))
            log(Log.ASSERT, format, args);
    }

    public static void wtf(String tag, String format, Object... args)
    {
        if(shouldLog(Log.ASSERT))
            log(Log.ASSERT, tag, format, args);
    }

    public static void wtf(String tag, String msg, Throwable t)
    {
        if(shouldLog(Log.ASSERT))
            log(Log.ASSERT, tag, msg, t);
    }

    public static void wtf()
    {
        if(shouldLog(Log.ASSERT))
            log(Log.ASSERT, "WTF");
    }

    /**
     * getTag has to be called directly from here so that its fixed stack offset lands on the
     * caller of the public level method.
     */
    private static void log(int priority, String format, Object... args)
    {
        log(priority, getTag(isDebug()), format, args);
    }

    /**
     * The level argument is not consulted. Output depends only on isDebug, so with the default
     * every level is passed on.
     */
    private static boolean shouldLog(int level)
    {
        return isDebug();
    }

    private static void log(int priority, Object msg)
    {
        String logString = "";

        // In the case that the message is an error, print the stack trace
        if(msg instanceof Throwable)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            ((Throwable) msg).printStackTrace(pw);

            logString = sw.toString();
        }
        else
        {
            logString = String.valueOf(msg);
            // An empty message is shown as two quote characters so the line is not blank. A null
            // message becomes "null" through String.valueOf.
            if(TextUtils.isEmpty(logString))
                logString = "\"\"";
        }

        String tag = getTag(isDebug());

        // With three arguments this call resolves to the tag/format overload with no args, so an
        // already built string is not run through String.format.
        log(priority, tag, logString);
    }

    private static void log(int priority, String tag, String msg, Throwable t)
    {
        StringWriter sw = new StringWriter();

        // The line holds the message, then a newline, then the stack trace printed by the
        // PrintWriter below.
        sw.append(msg).append('\n');

        PrintWriter pw = new PrintWriter(sw);

        t.printStackTrace(pw);

        msg = sw.toString();

        log(priority, tag, msg);
    }

    private static void log(int priority, String tag, String format, Object... args)
    {
        {
            try
            {
                // With no args the text is used verbatim, so "50% done" is not parsed as a format
                // string. With args, a bad format throws and is caught below.
                String s = args.length == 0 ? format : String.format(format, args);
                s = "[" + tag + "] " + s;
                switch (priority)  {
                    case DEBUG:
                        sLogger.debug(s);
                        break;
                    case INFO:
                        sLogger.info(s);
                        break;
                    case WARN:
                        sLogger.warn(s);
                        break;
                    case ERROR:
                        sLogger.error(s);
                        break;
                    // VERBOSE, ASSERT and any other value are logged at info.
                    default:
                        sLogger.info(s);
                        break;
                }
            }
            catch (Throwable e)
            {
                // This also catches the exception from a null sLogger before configure has run.
                android.util.Log.e("qliq", e.toString());
            }
        }
    }

    /**
     * Writes under the fixed tag "qxlib" and skips the shouldLog check.
     */
    private static void qxlibLog(int priority, String s)
    {
        Log.log(priority, "qxlib", s);
    }

    private static boolean isDebug()
    {
        if(_debug != null)
            return _debug.booleanValue();
        else
            return true;        // default to debug
    }

    private static String getTag(boolean isDebug)
    {
        if(isDebug)
        {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            // Index 5 skips the frames for the stack walk, getTag, the private log overload and
            // the public level method, which leaves the caller. The explicit-tag overloads never
            // reach this.
            StackTraceElement st = stack[5];

            String callerName = st.getClassName();

            callerName = callerName.substring(callerName.lastIndexOf(".") + 1, callerName.length());

            return new StringBuilder(5).append(callerName)
                    .append(".")
                    .append(st.getMethodName())
                    .append("():")
                    .append(st.getLineNumber())
                    .toString();
        }

        // Outside debug mode the tag is _tag, or the empty TAG if _tag is unset.
        if(_tag != null)
            return _tag;
        else
            return TAG;
    }

    /**
     * Creates a new logger on each call. It writes at INFO level, flushes every write and keeps a
     * 10 MiB file plus one backup. If the file cannot be opened, the stack trace is printed and
     * the logger object is kept.
     */
    public static void configure(String logFilePath) {
        sLogger = new QliqLogger();
        try
        {
            sLogger.setImmediateFlush(true);
            sLogger.setLevel(Log.INFO);
            sLogger.setMaxFileSize(10 * 1024 * 1024);       // 10 megs
            sLogger.setMaxBackupSize(1);                 // only 1 old file
            sLogger.setFileName(logFilePath);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before configure.
     */
    public static void flash() {
        if (sLogger != null)
            sLogger.flash();
    }

}
