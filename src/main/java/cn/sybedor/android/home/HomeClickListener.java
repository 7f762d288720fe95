/*
 * Routes clicks on the home screen's entries by view id. The file browser, gallery and shared-in
 * browser each open their activity, while camera and audio capture first need a stored upload
 * folder name.
 */
package cn.sybedor.android.home;

import android.content.Intent;
import android.view.View;

import cn.sybedor.android.filebrowser.activity.FileBrowserActivity;
import cn.sybedor.android.filebrowser.activity.SharedInFileBrowserActivity;
import cn.sybedor.android.gallery.GalleryActivity;
import cn.sybedor.skyworth.R;

class HomeClickListener implements View.OnClickListener {
	final HomeActivity activity;

	HomeClickListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 我的云盘
		case R.id.show_net_files_layout:
			Intent fileBrowserIntent = new Intent(activity, FileBrowserActivity.class);
			activity.startActivity(fileBrowserIntent);
			break;
		// 我的网络相册
		case R.id.show_net_gallery_layout:
			Intent galleryIntent = new Intent(activity, GalleryActivity.class);
			activity.startActivity(galleryIntent);
			break;
		// 手机自动上传
		case R.id.cloud_camera_layout:
			// Any stored value counts as set, even an empty string. When none is stored, dialog 1
			// asks for the name, and its listener later starts capture with pictureType 1.
			if (activity.getAccountSession().getString("picture_remote_name", null) != null)
				activity.startCameraCapture();
			else
				activity.showDialog(1);
			break;
		case R.id.cloud_audio_layout:
			// This is the same check as in the camera case, but dialog 2 leads to startAudioRecord
			// instead.
			if (activity.getAccountSession().getString("picture_remote_name", null) != null)
				activity.startAudioRecord();
			else
				activity.showDialog(2);
			break;
		case R.id.sharein_layout:
			Intent intent = new Intent(activity, SharedInFileBrowserActivity.class);
			activity.startActivity(intent);
			break;
		}
	}
}
