/*
 * On confirmation, reads the folder name from the dialog's view and creates that folder in the
 * browser's current path; a blank name only shows a toast.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sybedor.skyworth.R;

class NewFolderListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	final View view;
	
	NewFolderListener(FileBrowserBasicActivity browser, View view) {
		this.browser = browser;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final EditText editText = (EditText) view.findViewById(R.id.new_folder_name);
		// Trimming turns a name made only of spaces into an empty string, which is rejected below;
		// "  docs " is created as "docs".
		final String folderName = 
				editText.getEditableText().toString().trim();
		if (TextUtils.isEmpty(folderName)) {
			browser.showToast(browser.getString(R.string.unavailable_new_folder_name));
		} else {
			browser.createFolder(browser.currentPath, folderName);
		}
	}

}
