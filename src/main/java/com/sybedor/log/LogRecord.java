/*
 * Plain data for one queued log line: Android level, tag, optional message and optional throwable.
 */
package com.sybedor.log;

/**
 * 日志记录(异步写入)
 */
class LogRecord {

    public int level;
    public String tag;
    public String message;
    public Throwable throwable;

    public LogRecord(int level, String tag, String message, Throwable throwable) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }
}
