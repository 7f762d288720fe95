/*
 * Static logging front end: each call prints to logcat at once with any stack trace appended, then
 * queues a LogRecord for the background file log, which keeps only WARN and above. Upload and
 * report requests are forwarded to the shared LogManager.
 */
package com.sybedor.log;

import android.util.Log;

/**
 * 本地日志记录器
 */
public final class Logger {

    private static void printLog(int type, String tag, String msg, Throwable tr) {
        StringBuilder buffer = new StringBuilder();
        // A null message prints as empty text here, but the queued record keeps null so the file
        // line omits it.
        buffer.append(msg == null ? "" : msg);
        if (tr != null) {
            buffer.append('\n').append(Log.getStackTraceString(tr));
        }
        Log.println(type, tag, buffer.toString());

        // getInstance creates the manager on demand, but records are dropped until init supplies a
        // context.
        LogManager.getInstance().enqueueRecord(new LogRecord(type, tag, msg, tr));
    }

    public static void enqueueUpload(UploadCallback callback) {
        LogManager.getInstance().enqueueUpload(callback);
    }

    public static void enqueueInfo(LogInfo info) {
        LogManager.getInstance().enqueueInfo(info);
    }

    public static void verbose(String tag, String msg) {
        printLog(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        printLog(Log.VERBOSE, tag, msg, tr);
    }

    /**
     * Message-less overload: the file line holds only time, level, tag and stack trace.
     */
    public static void warn(String tag, Throwable tr) {
        printLog(Log.WARN, tag, null, tr);
    }

    public static void debug(String tag, String msg) {
        printLog(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        printLog(Log.DEBUG, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        printLog(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        printLog(Log.INFO, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        printLog(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        printLog(Log.WARN, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        printLog(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        printLog(Log.ERROR, tag, msg, tr);
    }

}
