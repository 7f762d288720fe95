/*
 * Turns the bind-account steps into SettingActivity UI: 1 opens the progress dialog, while 2 and 3
 * close it and show one long toast, with 3 choosing its text from the service Result.
 */
package cn.sybedor.android.setting;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sybedor.android.kss.Result;
import cn.sybedor.skyworth.R;

import com.sybedor.client.BindResult;

/**
 * Bind-account steps of SettingActivity: 1 shows the progress dialog, 2 (the call failed) and
 * 3 (obj = the service Result) close it and show the outcome.
 */
class SettingHandler extends Handler {
	final SettingActivity activity;

	SettingHandler(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.showProgressDialog(R.string.operating);
			break;
		case 2:
			activity.dismissProgressDialog();
			activity.showMessage(activity.getString(R.string.message_bind_account_fail), Toast.LENGTH_LONG);
			break;
		case 3: {
			activity.dismissProgressDialog();
			Result result = (Result) msg.obj;
			// The failure text is the default: a null Result, a set error or an unlisted
			// BindResult all keep it.
			int message = R.string.message_bind_account_fail;
			if (result != null && result.getError() == null) {
				// A missing key gives null, which matches no branch below and so also keeps the
				// failure text.
				BindResult br = (BindResult) result.getBundle().getSerializable("result");
				if (br == BindResult.ok) {
					message = R.string.message_bind_account_success;
					activity.loadUserInfo();
				} else if (br == BindResult.sameEmailRegisteredBefore) {
					message = R.string.message_bind_account_nameexists;
				} else if (br == BindResult.cannotBind) {
					message = R.string.message_bind_account_bound;
				}
			}
			activity.showMessage(activity.getString(message), Toast.LENGTH_LONG);
			break;
		}
		default:
			break;
		}
	}
}
