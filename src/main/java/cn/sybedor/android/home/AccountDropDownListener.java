/*
 * Click listener that opens the suggestion list of the login screen's username field by calling
 * showDropDown on usernameEdit.
 */
package cn.sybedor.android.home;

import android.view.View;

class AccountDropDownListener implements android.view.View.OnClickListener {
	final LoginActivity activity;

	AccountDropDownListener(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		this.activity.usernameEdit.showDropDown();		
	}
}
