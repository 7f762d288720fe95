/*
 * Dialog button listener that accepts the default upload folder and then starts capture for the
 * dialog's type.
 */
package cn.sybedor.android.home;

import android.content.DialogInterface;

import cn.sybedor.android.utils.AccountSession;

class RemoteNameDefaultListener implements android.content.DialogInterface.OnClickListener  {
	final HomeActivity activity;
	final AccountSession prefs;
	final int pictureType;
	
	RemoteNameDefaultListener(HomeActivity activity, AccountSession prefs, int pictureType) {
		this.activity = activity;
		this.prefs = prefs;
		this.pictureType = pictureType;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Storing an empty name marks the folder as chosen, so later home clicks skip the dialog,
		// while an existing name is kept. pictureType 1 means camera and any other value means
		// audio.
		if (null == prefs.getString("picture_remote_name", null))
		{
			prefs.edit().putString("picture_remote_name", "").commit();
		}
		if (pictureType == 1) {
			activity.startCameraCapture();
		} else {
			activity.startAudioRecord();
		}

	}

}
