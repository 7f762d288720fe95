/*
 * Writes strings to the Android log under one fixed tag and priority level, and reports whether
 * that tag is enabled at that level.
 */
package com.sybedor.net.http;

import android.util.Log;

class Logger {

    private String tag;

    private int level;

    Logger(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    final void log(String str) {
        Log.println(level, tag, str);
    }

    final boolean isLoggable() {
        return Log.isLoggable(tag, level);
    }

}
