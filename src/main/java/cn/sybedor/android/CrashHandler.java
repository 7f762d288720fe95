package cn.sybedor.android;

import android.util.Log;

import com.sybedor.log.FailureType;
import com.sybedor.log.LogInfo;
import com.sybedor.log.LogKey;
import com.sybedor.log.Logger;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final SybedorApplication application;
    private final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    CrashHandler(SybedorApplication application) {
        this.application = application;
    }

    /**
     * Logs the error and reports it with the stack trace, then passes the error to the previous
     * default handler, or ends the process when there is none.
     */
    public void uncaughtException(Thread t, Throwable e) {

        Logger.error("UncaughtException-" + t.getName(), e.getMessage(), e);
        LogInfo info = new LogInfo(FailureType.appError);
        info.put(LogKey.exception, Log.getStackTraceString(e));
        Logger.enqueueInfo(info);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
