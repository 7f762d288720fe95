/*
 * Dialog button listener that passes the typed mail address and the browser's first selected path
 * to FileBrowserBasicActivity.shareToMail.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sybedor.skyworth.R;

class ShareToMailListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	final View view;
	
	ShareToMailListener(FileBrowserBasicActivity browser, View view) {
		this.browser = browser;
		this.view = view;
	}

	/**
	 * Reads the mail address typed into the reused new-folder layout and shares the first selected
	 * path with it.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final EditText editText = (EditText) view.findViewById(R.id.new_folder_name);
		// Surrounding spaces are trimmed, so an address made only of spaces counts as empty.
		final String email = 
				editText.getEditableText().toString().trim();
		// An empty address (after trimming) closes the dialog silently, with no toast.
		if (!TextUtils.isEmpty(email)) {
			String path = browser.getFirstSelectedPath();
			browser.shareToMail(path, email);
		}
	}

}
