/*
 * On message 300, this handler toggles the soft keyboard: if hidden, it is shown with no show
 * flags; if shown, it is hidden with HIDE_NOT_ALWAYS.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

class InputMethodHandler extends Handler {
	final FileBrowserBasicActivity browser;
	
	InputMethodHandler(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 300:
				InputMethodManager imm = 
					(InputMethodManager) browser.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			
			// Any other code goes to the base Handler.
			default:
				super.handleMessage(msg);
				break;
		}
	}
}
