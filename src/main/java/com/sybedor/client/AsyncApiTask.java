/*
 * Base for background API tasks: doInBackground runs doRequest and packs its value or any
 * Throwable into a TaskResult, and onPostExecute unpacks it into exactly one of callback.onSuccess
 * or onFailure. Subclasses supply only doRequest.
 */
package com.sybedor.client;

import com.sybedor.client.error.SybedorException;

abstract class AsyncApiTask extends PriorityAsyncTask {

    private final ResultCallback callback;

    public AsyncApiTask(int priority, ResultCallback callback) {
        super(priority);
        this.callback = callback;
    }

    protected final TaskResult executeRequest(Void... params) {
        TaskResult result = new TaskResult();
        try {
            result.value = doRequest();
        }catch (Throwable e) {
            result.error = e;
        }
        return result;
    }

    protected abstract Object doRequest() throws SybedorException;

    @Override
    protected Object doInBackground(Object[] params) {
        return executeRequest((Void[]) params);
    }

    protected final void deliverResult(TaskResult result) {
        super.onPostExecute(result);
        if (result.error == null) {
            callback.onSuccess(result.value);
        } else {
            callback.onFailure(result.error);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((TaskResult) result);
    }

}
