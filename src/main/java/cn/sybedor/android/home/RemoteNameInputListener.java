/*
 * Dialog button listener that saves the typed upload folder name and then starts camera or audio
 * capture.
 */
package cn.sybedor.android.home;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.android.utils.StringUtils;
import cn.sybedor.skyworth.R;

class RemoteNameInputListener implements android.content.DialogInterface.OnClickListener {
	final HomeActivity activity;
	final EditText nameInput;
	final AccountSession prefs;
	final int pictureType;
	
	RemoteNameInputListener(HomeActivity activity, EditText nameInput, 
			AccountSession prefs, int pictureType) {
		this.activity = activity;
		this.nameInput = nameInput;
		this.prefs = prefs;
		this.pictureType = pictureType;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = nameInput.getText().toString().trim();
		// Input is trimmed before it is validated, so " trip " is saved as "trip" and replaces any
		// stored name.
		if(StringUtils.isValidFileName(name)) {			
			prefs.edit().putString("picture_remote_name", name).commit();
			if (pictureType == 1) {
				activity.startCameraCapture();
			} else {
				activity.startAudioRecord();
			}
		} else {
			// An invalid name is not saved. A toast is shown and the same dialog reopens, because
			// pictureType also serves as the dialog id: 1 for camera, 2 for audio.
			activity.showToast(activity.getString(R.string.error_name_illegal));
			activity.showDialog(pictureType);
		}
	}
}
