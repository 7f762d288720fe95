/*
 * Coordinates a login in steps. startLogin opens TAuthView, and QQLoginReceiver, which getReceiver
 * exposes for the caller to register, shows progress and passes the flow on. The account service
 * finally reports back through callback. Both outcomes go to the given listener and then close the
 * progress dialog.
 */
package cn.sybedor.android.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;
import cn.sybedor.skyworth.R;

import com.tencent.tauth.TAuthView;

public class QQLoginHelper {
	private ProgressDialog progressDialog;
	
	private Context context;
	private com.tencent.tauth.b.d listener;

	public QQLoginHelper(Context context, com.tencent.tauth.b.d listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * This must run before notifySuccess or notifyError, because dismissDialog uses the dialog
	 * created here.
	 */
	final void showProgress() {
		progressDialog = ProgressDialog.show(context, null,
				context.getString(R.string.login_description));
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	final void notifySuccess() {
		if(listener != null) {
			listener.a(null);
		}
		dismissDialog();
	}

	final void notifyError(int code, String message) {
		if(listener != null) {
			listener.a(code, message);
		}
		dismissDialog();
	}
	
	private void dismissDialog() {
		progressDialog.dismiss();
	}
	
	public void startLogin() {
		Intent intent =  new Intent(context, TAuthView.class);
		intent.putExtra("client_id", "YOUR_QQ_CLIENT_ID");
		intent.putExtra("scope", "get_user_info");
		intent.putExtra("target", "_self");
		context.startActivity(intent);
	}
	
	private BroadcastReceiver receiver = new QQLoginReceiver(this);
	
	ICallback callback = new ICallback.Stub() {
		@Override
		public void done(Result result) {
			// A Result with no error counts as success; any error is reported with code 0 and its
			// message.
			boolean success = result.getError() == null;
			if(success) {
				notifySuccess();
			} else {
				result.getError().printStackTrace();
				notifyError(0, result.getError().getMessage());
			}
		}
	};

	public BroadcastReceiver getReceiver() {
		return receiver;
	}

}
