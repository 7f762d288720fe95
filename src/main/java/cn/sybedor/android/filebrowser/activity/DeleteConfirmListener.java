/*
 * On confirmation, asks the browser to delete all selected paths in one call, then clears the
 * selection.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final FileBrowserBasicActivity browser;
	
	DeleteConfirmListener(FileBrowserBasicActivity browser) {
		this.browser = browser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// toArray copies the paths into an array before clearSelectedPaths empties the selection
		// on the next line.
		browser.deleteFiles((String[]) browser.getSelectedPaths().toArray(new String[1]));
		browser.clearSelectedPaths();
	}

}
