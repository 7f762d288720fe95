/*
 * Downloads a new APK in the background, shows its progress in a status-bar notification, and
 * launches the package installer. onHandleIntent runs on the IntentService worker thread. It
 * reuses a complete file already saved for the same version; otherwise it streams the url into the
 * app's tempfile directory and updates the notification through showProgressNotification and then
 * updateProgress. When the stream ends it records completion in the Upgrade preferences and posts
 * message 2, which UpdateHandler turns into a call to installApk. apkPath is set only in
 * onHandleIntent.
 */
package cn.sybedor.android.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.widget.RemoteViews;

import cn.sybedor.android.home.HomeActivity;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.skyworth.R;

import com.sybedor.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends IntentService {

	NotificationManager notificationManager;
	Notification notification;
	
	public UpdateService() {
		super("yyyyyyyyyyy");
	}
	
	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the service,
	 * and installApk runs there rather than on the worker thread.
	 */
	private Handler handler = new UpdateHandler(this);
	
	
	private String apkPath;
	
	
	/**
	 * Does nothing if the file is absent. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
	 * started from a service context.
	 */
	final void installApk() {
		File file = new File(apkPath);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	
	/**
	 * Must run before updateProgress, which reuses the notification and manager fields; both
	 * methods use notification id 20002.
	 */
	public void showProgressNotification() {
		notification = new Notification(
				R.drawable.icon_logo_small, 
				getString(R.string.sybedor_upgrade),
				System.currentTimeMillis());
		
		notification.icon = R.drawable.icon_logo_small;
		notification.contentView = new RemoteViews(getPackageName(), R.layout.ui_notify_status_bar);
		
		// 配置进度条和文本信息.
		notification.contentView.setProgressBar(R.id.ui_bar_progress, 100, 0, false);
		notification.contentView.setImageViewResource(R.id.ui_bar_icon,
				R.drawable.icon_logo_small);
		notification.contentView.setTextViewText(R.id.ui_bar_txt,
				getString(R.string.upgrade_progress_tip, 0));
		notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(
				this, HomeActivity.class), 0);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(20002, notification);
	}
	
	public void updateProgress(int rate) {
		notification.contentView.setProgressBar(R.id.ui_bar_progress, 100, rate,
				false);
		notification.contentView.setTextViewText(R.id.ui_bar_txt, getString(
				R.string.upgrade_progress_tip, rate));
		notificationManager.notify(20002, notification);
		// At 100 the notification is removed right after its final update.
		if(rate == 100) notificationManager.cancel(20002);
	}

	
	/**
	 * Static, so every instance shares it. It is set while chunks are being read and cleared on
	 * finish or failure; an intent that arrives while it is set is dropped.
	 */
	private static boolean downloading = false;

	@Override
	protected void onHandleIntent(Intent intent) {
		
		apkPath = FormatUtils.getAppDir(this).getAbsolutePath()+"/tempfile/livespace.apk";
		File apkFileDirFile = new File(apkPath).getParentFile();
		if(!apkFileDirFile.exists())
			apkFileDirFile.mkdirs();
		
		String apkUrl = intent.getStringExtra("url");
		String version = intent.getStringExtra("version");
		Logger.error("onHandleIntent", "intent");
		
		if(downloading) {
			stopSelf();
			return;
		}
		
		SharedPreferences sp = getSharedPreferences("Upgrade", MODE_PRIVATE);
		boolean dowloadComplete = sp.getBoolean("Download", false);
		String spversion = sp.getString("version", null);
		File apkFile = new File(apkPath);
		// The download is skipped only when the file exists, the last run completed, and the
		// stored version equals the requested one.
		if(apkFile.exists() && dowloadComplete && version != null && version.equals(spversion))
		{
			installApk();
			return;
		}

		try {
			URL url = new URL(apkUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			int fileSize = conn.getContentLength();
			InputStream is = conn.getInputStream();
			
			// Any older file is deleted first, so the new data is written from the start of the
			// file.
			if(apkFile.exists())apkFile.delete();
			FileOutputStream os = new FileOutputStream(apkFile);
			byte[] buffer = new byte[3024];
			int offset = 0;
			int oldrate = 0;
			
			showProgressNotification();
			
			while (true) {
				int count = is.read(buffer);
				offset+=count;
				// For example, 40000 of 1000000 bytes gives 4, which is more than 3 above the last
				// shown rate of 0, so the notification updates; smaller steps are not shown.
				int rate = (int)((float)offset / fileSize * 100f);
				if(rate == 100 || (rate - oldrate) > 3) {
					updateProgress(rate);
					Logger.error("Progress", "" + rate);
					oldrate = rate;
				}
				// UpdateHandler's default branch drops message 1.
				handler.sendEmptyMessage(1);
				// read returns -1 at the end of the stream.
				if (count <= 0) {
					handler.sendEmptyMessage(2);
					os.flush();
					os.close();
					is.close();

					downloading = false;
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("Download", true);
					editor.putString("version", version);
					editor.commit();
					
					intent.setAction("action_download_finished");
					break;
				}else downloading = true;
				os.write(buffer, 0, count);
			}

		} catch (Exception e) {
			e.printStackTrace();
			downloading = false;
			// Any failure clears the completion flag and the stored version, so the next intent
			// downloads again.
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("Download", false);
			editor.putString("version", null);
			editor.commit();
		}
	}
	
}
