/*
 * Confirm button for the folder picker. In send mode it uploads the collected file paths into the
 * folder currently shown. Otherwise it returns that folder to the caller as extra path_move_to
 * with RESULT_OK.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.sybedor.skyworth.R;

class PickResultListener implements View.OnClickListener {
	
	final FileBrowserDialogActivity activity;
	
	PickResultListener(FileBrowserDialogActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		if (activity.action.equals("send")) {
			// With no paths, only a toast is shown, yet the activity still finishes below.
			if (activity.sendFilePaths.size() == 0) {
				activity.showToast(activity.getString(R.string.upload_file_path_illegal));
			} else {
				// The list is copied into an array because uploadFiles takes a String array.
				int count = activity.sendFilePaths.size();
				String[] array = new String[count];
				for (int i = 0; i < count; i++) {
					array[i] = activity.sendFilePaths.get(i);
				}
				
				activity.uploadFiles(activity.getCurrentPath(), array);
			}
		} else {
			Intent result = new Intent();
			result.putExtra("path_move_to", activity.getCurrentPath());
			activity.setResult(Activity.RESULT_OK, result);
		}
		activity.finish();
	}
	
}
