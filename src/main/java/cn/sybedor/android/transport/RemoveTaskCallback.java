/*
 * Passed to the service as a binder; for a remote service, done runs on a binder thread rather
 * than the UI thread.
 */
package cn.sybedor.android.transport;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

/**
 * Result of removing one task; the list follows the provider's change notice, so nothing is
 * left to do here.
 */
class RemoveTaskCallback extends ICallback.Stub {
    final TransportAdapter adapter;

    RemoveTaskCallback(TransportAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void done(Result result) {
    }
}
