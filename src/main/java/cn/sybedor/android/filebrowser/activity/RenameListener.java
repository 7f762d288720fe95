/*
 * On confirmation, renames the first selected file in the current folder to the text typed in the
 * dialog.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import cn.sybedor.skyworth.R;

class RenameListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	final EditText editText;
	
	RenameListener(FileBrowserBasicActivity browser, EditText editText) {
		this.browser = browser;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String name = editText.getText().toString();
		// The text is not trimmed, so only a zero-length name is refused; a name of spaces is
		// passed to renameFile as typed.
		if (TextUtils.isEmpty(name)) {
			browser.showToast(browser.getString(R.string.invalid_file_name));
		} else {
			String path = browser.getFirstSelectedPath();
			browser.renameFile(browser.currentPath, path, name);
		}
	}

}
