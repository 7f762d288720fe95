package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sybedor.skyworth.R;

class FolderCreateListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	final View view;
	
	FolderCreateListener(FileBrowserBasicActivity browser, View view) {
		this.browser = browser;
		this.view = view;
	}

	/**
	 * Reads the name field of the new-folder layout and shares the first selected path under that
	 * name.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final EditText editText = (EditText) view.findViewById(R.id.new_folder_name);
		final String folderName = 
				editText.getEditableText().toString().trim();
		// An empty name (after trimming) closes the dialog silently, with no toast.
		if (!TextUtils.isEmpty(folderName)) {
			String path = browser.getFirstSelectedPath();
			browser.shareLink(path, folderName);
		}
	}

}
