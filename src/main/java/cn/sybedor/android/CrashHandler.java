package cn.sybedor.android;

import android.util.Log;

import com.sybedor.log.FailureType;
import com.sybedor.log.LogInfo;
import com.sybedor.log.LogKey;
import com.sybedor.log.Logger;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final SybedorApplication application;

    CrashHandler(SybedorApplication application) {
        this.application = application;
    }

    /**
     * Only logs the error and reports it with the stack trace. Nothing here ends the process or
     * passes the error on.
     */
    public void uncaughtException(Thread t, Throwable e) {

        Logger.error("UncaughtException-" + t.getName(), e.getMessage(), e);
        LogInfo info = new LogInfo(FailureType.appError);
        info.put(LogKey.exception, Log.getStackTraceString(e));
        Logger.enqueueInfo(info);
    }
}
