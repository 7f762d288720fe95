/*
 * Home screen. Six tiles share one click listener, and an action bar item with id 15 starts a
 * sign-in check. Camera and audio launches register a MediaContentObserver on external media
 * before starting the capture activity for result. onActivityResult unregisters that observer and
 * reports the accumulated upload task count. Dialogs 1 and 2 edit the saved "picture_remote_name",
 * and a ready service of type 1 may start the lock screen when the launching intent asked for it.
 */
package cn.sybedor.android.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;
import cn.sybedor.android.lock.LockUtil;
import cn.sybedor.android.soundrecorder.SoundRecorder;
import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.TextAction;

import com.sybedor.client.model.SignInfo;
import com.sybedor.log.Logger;

public class HomeActivity extends BasicActivity {
	/**
	 * One listener instance handles all six tiles and receives this activity so it can call back
	 * into it.
	 */
	private View.OnClickListener clickListener = new HomeClickListener(
			this);

	/**
	 * onActivityResult reports it after a camera (100) or audio (101) result, only when it is
	 * above zero, and then zeroes it.
	 */
	int uploadTaskCount = 0;
	/**
	 * Holds the observer registered by the latest capture launch until onActivityResult
	 * unregisters it and clears the field.
	 */
	private MediaContentObserver mediaObserver;

	private LinearLayout backupContactLayout;
	private LinearLayout cloudCameraLayout;
	private LinearLayout cloudAudioLayout;
	private LinearLayout showNetFilesLayout;
	private LinearLayout showNetGalleryLayout;
	private LinearLayout shareInLayout;

	/**
	 * Passes the saved remote name, or "" if none is saved, as the "prefix" extra. The observer is
	 * registered before launching, so audio written while the recorder runs is observed. Any
	 * exception is only logged.
	 */
	final void startAudioRecord() {
		try {
			Intent i = new Intent(this, SoundRecorder.class);
			i.putExtra(
					"prefix",
					getAccountSession().getString(
							"picture_remote_name", ""));
			// new Handler() binds to the calling thread's looper, so the observer's callbacks are
			// delivered on that thread.
			Handler handler = new Handler();
			mediaObserver = new MediaContentObserver(this, handler,
					MediaType.AUDIO);
			getContentResolver().registerContentObserver(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
					mediaObserver);

			startActivityForResult(i, 101);
		} catch (Exception e) {
			Logger.error("HomeActivity", "start audio error", e);
		}
	}

	/**
	 * Success needs both no error and status 1. For example, no error with status 0 still takes
	 * the failure path. Both paths hand the SignInfo to a task run on the UI thread.
	 */
	private ICallback signInCallback = new ICallback.Stub() {
		@Override
		public void done(final Result result) {
			dismissProgressDialog();
			SignInfo si = (SignInfo) result.getResult();
			final boolean isSuccess = result.getError() == null;
			if (isSuccess && si.status == 1) {
				onSignInSucceeded(si);
			} else {
				onSignInFailed(si);
			}
		}
	};

	private void onSignInFailed(SignInfo signInfo) {
		runOnUiThread(new SignInResultTask(this, signInfo));
	}

	private void onSignInSucceeded(SignInfo signInfo) {
		runOnUiThread(new SignInSuccessTask(this, signInfo));
	}

	/**
	 * bindClickListeners uses the fields assigned here, so it must run after the lookups.
	 */
	private void bindViews() {
		backupContactLayout = (LinearLayout) findViewById(R.id.backup_contact_layout);
		cloudCameraLayout = (LinearLayout) findViewById(R.id.cloud_camera_layout);
		cloudAudioLayout = (LinearLayout) findViewById(R.id.cloud_audio_layout);
		showNetFilesLayout = (LinearLayout) findViewById(R.id.show_net_files_layout);
		showNetGalleryLayout = (LinearLayout) findViewById(R.id.show_net_gallery_layout);
		shareInLayout = (LinearLayout) findViewById(R.id.sharein_layout);
		setupActionBar();
		bindClickListeners();
	}

	/**
	 * The item shows text only, with a null drawable. It is inserted with id 15, which
	 * handleActionBarItem matches.
	 */
	private void setupActionBar() {
		TextAction sign = (TextAction) getAppActionBar().newActionBarItem(TextAction.class);
		sign.setDrawable((Drawable) null);
		sign.setText(getString(R.string.actionbutton_signin));
		insertActionBarItem(sign, 15);
	}

	private void bindClickListeners() {
		backupContactLayout.setOnClickListener(clickListener);
		cloudCameraLayout.setOnClickListener(clickListener);
		cloudAudioLayout.setOnClickListener(clickListener);
		showNetFilesLayout.setOnClickListener(clickListener);
		showNetGalleryLayout.setOnClickListener(clickListener);
		shareInLayout.setOnClickListener(clickListener);
	}

	/**
	 * Only item 15 is acted on, and only with a connected network. All items return false.
	 */
	@Override
	public boolean handleActionBarItem(ActionBarItem item, int id) {
		switch (item.getItemId()) {
		case 15: {
			if (NetworkUtils.isNetworkConnected(this)) {
				startSignIn();
			} else {
				showToast(getString(R.string.network_unavailable));
			}
			break;
		}
		}
		return false;
	}

	/**
	 * The progress dialog shown here is dismissed by signInCallback on completion. It is dismissed
	 * directly when there is no current account or the call throws.
	 */
	private void startSignIn() {
		try {
			showProgressDialog(R.string.sign_description);
			String username = accountService.getCurrentAccount();
			if (username != null) {
				actionService.checkin(username, signInCallback);
			} else {
				dismissProgressDialog();
				this.showToast(getString(R.string.acount_is_null));
			}
		} catch (Exception e) {
			e.printStackTrace();
			dismissProgressDialog();
		}
	}

	/**
	 * One observer watches both external images and video, so a capture of either kind is seen.
	 * The activity is started with request code 100.
	 */
	final void startCameraCapture() {
		try {
			// Open others camera
			Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
			Handler handler = new Handler();
			mediaObserver = new MediaContentObserver(this, handler,
					MediaType.CAMERA);
			getContentResolver().registerContentObserver(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
					mediaObserver);
			getContentResolver().registerContentObserver(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
					mediaObserver);
			startActivityForResult(intent,
					100);
		} catch (Exception e) {
			Logger.error("HomeActivity", "start camera error", e);
		}
	}

	@Override
	public int getInnerLayoutId() {
		return R.layout.activity_home;
	}

	@Override
	public ActionBarIcon getActionBarType() {
		return ActionBarIcon.Logo;
	}

	@Override
	public boolean onActionBarAction(int id) {
		return false;
	}

	@Override
	public int getServiceFlags() {
		return 19;
	}

	/**
	 * The observer is unregistered whatever the request or result code, so a canceled capture also
	 * stops observing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mediaObserver != null) {
			getContentResolver().unregisterContentObserver(mediaObserver);
			mediaObserver = null;
		}

		if ((requestCode == 101 || requestCode == 100)
				&& uploadTaskCount > 0) {
			showToast(getString(R.string.upload_task_num,
					uploadTaskCount));
			uploadTaskCount = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindViews();
	}

	/**
	 * Ids 1 and 2 build the same input dialog. The id is passed to both button listeners, along
	 * with the session, and the positive listener also gets the edit text.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
		case 2: {
			AccountSession session = getAccountSession();
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_edittext_layout,
					null);
			EditText edittext = (EditText) layout
					.findViewById(R.id.edittext_input);

			return new DialogBuilder(this)
					.setTitle(R.string.dialog_title_set_upload_path)
					.setView(layout)
					.setPositiveButton(R.string.text_ok,
							new RemoteNameInputListener(this, edittext,
									session, id))
					.setNegativeButton(R.string.cancel,
							new RemoteNameDefaultListener(this, session, id))
					.create();
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before each showing of dialogs 1 and 2, so the field is always prefilled with the
	 * currently saved name rather than the last typed text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
		case 2: {
			EditText edittext = (EditText) dialog
					.findViewById(R.id.edittext_input);
			TextView tv = (TextView) dialog.findViewById(R.id.textview_info);
			tv.setText(R.string.dialog_info_set_upload_path);
			edittext.setText(getAccountSession().getString(
					"picture_remote_name", ""));
			break;
		}
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onServiceReady(int type) {
		Logger.debug("HomeActivity", "service connected " + type);
		switch (type) {
		case 1:
			try {
				// The action is cleared before locking, so a later type-1 service callback with
				// the same intent does not start the lock screen again.
				if ("action_force_lock".equals(getIntent().getAction())) {
					getIntent().setAction("");
					LockUtil.startLockScreen(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
