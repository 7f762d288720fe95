/*
 * Handles three message kinds for a KssAccountService on the looper it is given. Message 1 marks
 * an account as expired and tries to refresh its token. Message 2 tells every registered remote
 * listener that the account's auth expired. Message 3 runs a user-info update with a callback.
 * mExpiredAccounts is shared with the service and locked on itself. A message 1 whose refresh does
 * not succeed posts a message 2 for the same account.
 */
package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.sybedor.client.SybedorApi;

class AccountExpiredHandler extends Handler {
	final KssAccountService service;
	
	AccountExpiredHandler(KssAccountService service, Looper looper) {
		super(looper);
		this.service = service;
	}
	
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 1: {
			if (msg.obj == null || !(msg.obj instanceof String)) {
				break;
			}
			
			String account = (String)msg.obj;
			// Only an account already in the map with false goes on. A missing entry or one
			// already true stops here, so repeated expiry messages for one account are handled
			// once.
			synchronized (service.mExpiredAccounts) {
				Boolean expired = (Boolean) service.mExpiredAccounts.get(account);
				if (expired == null || expired) {
					break;
				}
				service.mExpiredAccounts.put(account, true);
			}

			SybedorApi api = service.getApi(account);
			boolean needClear = true;
			// A refresh is tried only for an authorized session. On success the entry is removed
			// and user info is reloaded with no callback. Any exception keeps needClear true, so
			// listeners are told.
			if (api != null && api.getSession() != null 
					&& api.getSession().isAuthorized()) {
				try {
					api.refreshToken();
					synchronized (service.mExpiredAccounts) {
						service.mExpiredAccounts.remove(account);
					}
					service.updateUserInfo(account, null);
					needClear = false;
				} catch (Exception e) {
				}
			}
			if (needClear) {
				obtainMessage(2, account).sendToTarget();
			}
			break;
		}
		case 2: {
			if (msg.obj == null || !(msg.obj instanceof String)) {
				break;
			}
			String account = (String) msg.obj;
			// beginBroadcast must be paired with finishBroadcast. A RemoteException from one
			// listener is skipped so the rest are still called.
			int count = service.mExpiredListeners.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					IAuthExpiredListener listener = (IAuthExpiredListener) service.mExpiredListeners
							.getBroadcastItem(i);
					listener.onAuthExpired(account);
				} catch (RemoteException e) {
				}
			}
			service.mExpiredListeners.finishBroadcast();
			break;
		}
		case 3: {
			// Expects obj to be an ICallback and the data bundle to hold "account".
			ICallback callback = (ICallback)msg.obj;
			Bundle data = msg.getData();
			String account = data.getString("account");
			service.doUpdateUserInfo(account, callback);
			break;
		}
		default: 
			super.handleMessage(msg);
		}
	}
}
