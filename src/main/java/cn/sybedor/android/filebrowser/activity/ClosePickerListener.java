/*
 * Click listener that closes the file browser dialog activity and reports RESULT_OK to the
 * activity that started it.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Activity;
import android.view.View;

class ClosePickerListener implements View.OnClickListener {

	final FileBrowserDialogActivity activity;
	
	ClosePickerListener(FileBrowserDialogActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Returns OK with no result data.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

}
