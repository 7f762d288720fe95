/*
 * Text watcher that rewrites the login activity's account suggestions as the user types, so that
 * the part of each suggestion before its @ follows the typed name.
 */
package cn.sybedor.android.home;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.List;

class AccountTextWatcher implements TextWatcher {
	final LoginActivity activity;
	
	AccountTextWatcher(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		final String text = s.toString();
		final int index = text.indexOf("@");
		final String label = -1 == index ? text : text.substring(0, index);

		for (final StringBuilder account : (List<StringBuilder>) activity.accountSuggestions) {
			// Suggestions are edited in place, but any entry also found in recentAccounts keeps
			// its text.
			if (!activity.recentAccounts.contains(account))
			{
				account.delete(0, account.indexOf("@"));
				account.insert(0, label);
			}

		}		
	}
}
