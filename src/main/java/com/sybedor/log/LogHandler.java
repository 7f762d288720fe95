/*
 * Runs log work on the looper it is given, dispatching each message's what code to the matching
 * LogManager action with msg.obj as its argument.
 */
package com.sybedor.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LogHandler extends Handler {
    final LogManager manager;

    public LogHandler(LogManager manager, Looper looper) {
        super(looper);

        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        // An exception is swallowed, so one failing write, send or upload cannot stop later
        // messages; unknown codes do nothing.
        try {
            switch (msg.what) {
                // Codes match those posted by LogManager's enqueueRecord, enqueueInfo and
                // enqueueUpload.
                case 1000:
                    manager.writeRecord((LogRecord)msg.obj);
                    break;
                case 1001:
                    manager.sendInfo((LogInfo) msg.obj);
                    break;
                case 1002:
                    manager.uploadLogFile((UploadCallback)msg.obj);
                    break;
            }
        } catch (Exception ex) {
            /* do nothing */
        }
    }
}
