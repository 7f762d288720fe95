/*
 * Handles the confirm button of the bind-account dialog. It reads the email and password fields,
 * checks the email format, and asks the remote action service to bind them to the current account.
 * Progress and failure are signalled to the activity as handler messages 1 and 2, and the outcome
 * arrives later through BindAccountCallback.
 */
package cn.sybedor.android.setting;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.utils.StringUtils;
import cn.sybedor.skyworth.R;

import com.sybedor.log.Logger;

class BindAccountListener implements android.content.DialogInterface.OnClickListener {
	final SettingActivity activity;
	final View view;
	
	BindAccountListener(SettingActivity params, View view) {
		activity = params;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		TextView e_email = (TextView) view.findViewById(R.id.textview_email);
		TextView e_password = (TextView) view.findViewById(R.id.textview_passowrd);
		String email = e_email.getText().toString();
		String password = e_password.getText().toString();
		// Both fields are cleared before validation. The managed dialog is reused on later
		// showings, so this stops it from reopening with the old password, even when the email is
		// rejected.
		e_email.setText("");
		e_password.setText("");
		if (!StringUtils.isValidEmail(email)) {
			activity.showMessage(activity.getString(R.string.register_userid_not_email), Toast.LENGTH_LONG);
			return;
		}
		
		try {
			// Message 1 is sent before the remote call. If the call throws, message 2 is sent
			// instead, because no callback will follow.
			activity.handler5.sendEmptyMessage(1);
			String userId = activity.queryCurrentAccount();
			activity.actionService.bindAccount(userId, email, password, new BindAccountCallback(this));
		} catch (RemoteException e) {
			activity.handler5.sendEmptyMessage(2);
			Logger.warn("bind account", e);
		}
		
	}
}
