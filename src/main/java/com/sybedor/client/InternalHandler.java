/*
 * Runs task callbacks on the main thread. Each message's obj is a TaskMessage, and what picks the
 * step: 1 finishes the task with its single result, 2 passes progress values, and 3 runs the
 * cancellation callback. Other codes are ignored.
 */
package com.sybedor.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class InternalHandler extends Handler {
    public InternalHandler() {
        super(Looper.getMainLooper());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void handleMessage(Message msg) {
        TaskMessage result = (TaskMessage) msg.obj;
        switch (msg.what) {
        case 1: // result
            // There is only one result
            result.task.finishTask(result.params[0]);
            break;
        case 2: // progress
            result.task.onProgressUpdate(result.params);
            break;
        case 3: // cancelled
        	result.task.onCancelled();
        	break;
        default:
        	break;
        }
    }
}
