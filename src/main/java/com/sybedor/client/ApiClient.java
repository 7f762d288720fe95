/*
 * Wraps a required, non-null api and starts background tasks on it; getAccountInfo queues a
 * priority-50 task whose outcome reaches the given callback.
 */
package com.sybedor.client;

/**
 * 使用{@link SybedorApi}，执行该接口型任务的客户端
 *
 */
public class ApiClient {

    final SybedorApi api;

    public ApiClient(SybedorApi api) {
        if (api == null) {
            throw new IllegalArgumentException("Api instance cound not be null.");
        }
        this.api = api;
    }

    public void getAccountInfo(ResultCallback callback) {
        AccountInfoTask task = new AccountInfoTask(this, 50, callback);
        task.execute(new Void[0]);
    }
}
