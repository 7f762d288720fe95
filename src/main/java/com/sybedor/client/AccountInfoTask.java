/*
 * Background task that fetches account info through the owning client's api; the base task hands
 * the returned value or any thrown error to the callback.
 */
package com.sybedor.client;

import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.AccountInfo;

class AccountInfoTask extends AsyncApiTask {

    final ApiClient owner;

    AccountInfoTask(ApiClient owner, int priority, ResultCallback callback) {
        super(priority, callback);
        this.owner = owner;
    }

    @Override
    protected Object doRequest() throws SybedorException {
        return this.fetchAccountInfo();
    }

    protected AccountInfo fetchAccountInfo() throws SybedorException {
        return owner.api.getAccountInfo();
    }

}
