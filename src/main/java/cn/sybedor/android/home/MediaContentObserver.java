/*
 * On each change notification, this observer queries MediaStore for media added after the last
 * seen timestamp and asks KssService to upload the files it finds. lastTimestamp moves up to the
 * newest date_added seen, so this observer sends each item once. mediaType picks the table to
 * query and can change between calls.
 */
package cn.sybedor.android.home;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import cn.sybedor.android.kss.KssActions;
import cn.sybedor.android.kss.KssService;
import cn.sybedor.android.utils.AppContextProvider;

import com.sybedor.log.Logger;

import java.io.File;

public class MediaContentObserver extends ContentObserver{
	
	final HomeActivity activity;
	/**
	 * Holds seconds, matching the unit of MediaStore's date_added, and starts at construction time
	 * so that older media is ignored.
	 */
	private long lastTimestamp = System.currentTimeMillis()/1000;
	private MediaType mediaType;
	public MediaContentObserver(HomeActivity activity, Handler handler,MediaType mediaType) {
		super(handler);
		this.activity = activity;
		this.mediaType = mediaType;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
	
		String[] projection = null;
		Uri externalUri = null;
		
		// DATA and DATE_ADDED are the shared MediaColumns names, so the same projection works for
		// the image, video and audio tables.
		projection = new String[] { Images.Media.DATA, Images.Media.DATE_ADDED	};
		// The selection is built once before the loop, so both queries of one pass use the same
		// cutoff. Example: lastTimestamp 1000 gives "date_added > 1000", and a photo added at 1005
		// is picked up and raises lastTimestamp to 1005.
		String selection = "date_added > " + lastTimestamp;
		
		Cursor cursor = null;
		try {
			while(true) {
				if (this.mediaType.equals(MediaType.CAMERA)) {
					externalUri = Images.Media.EXTERNAL_CONTENT_URI;
				} else if(this.mediaType.equals(MediaType.VIDEO)){
					externalUri = Video.Media.EXTERNAL_CONTENT_URI;
				} else{
					externalUri = Audio.Media.EXTERNAL_CONTENT_URI;
				}
				Logger.info("HomeActivity","query uri"+ externalUri.toString());
				cursor = activity.getContentResolver().query(externalUri,projection, selection,null,"date_modified ASC");
				
				if(cursor != null)
				{
					String[] paths = new String[cursor != null ? cursor.getCount() : 0];
					int ii = 0;
					int pathColumn = cursor.getColumnIndex(Images.Media.DATA);
					int timeColumn = cursor.getColumnIndex(Images.Media.DATE_ADDED);
					cursor.moveToFirst();
					
					while (!cursor.isAfterLast()) {
						paths[ii++] = cursor.getString(pathColumn);
						long tempTimeStamp = cursor.getLong(timeColumn);
						lastTimestamp = lastTimestamp>tempTimeStamp ? lastTimestamp : tempTimeStamp;
						Logger.info("HomeActivity",String.format("add time:%d,time:%d", tempTimeStamp,lastTimestamp));
						cursor.moveToNext();
					}
					cursor.close();
					
					if (paths.length > 0) {
						final String PICTURE_ROOT_PATH = (this.mediaType == MediaType.AUDIO) ? 
								"/\u6211\u7684\u97f3\u4e50" : (this.mediaType == MediaType.VIDEO) ?
										"/\u6211\u7684\u89c6\u9891" : 
										"/\u6211\u7684\u7167\u7247/\u79fb\u52a8\u76f8\u518c";
						
						String pictureRemoteName = activity.getAccountSession().getString("picture_remote_name", null);
						// An empty or missing name uploads straight into the root folder;
						// otherwise the files go into a subfolder, so the name "trip" gives the
						// root plus "/trip".
						String pictureRemotePath = !TextUtils.isEmpty(pictureRemoteName) ?
								new File(PICTURE_ROOT_PATH, pictureRemoteName).getPath() : PICTURE_ROOT_PATH;
						activity.uploadTaskCount += paths.length;
						//让kssservice处理上传
						Intent intent;
						Context context = AppContextProvider.getContext();
						intent = new Intent(context, KssService.class);
						intent.setAction(KssActions.ACTION_UPLOADFILES);
						intent.putExtra("remote_path", pictureRemotePath);
						intent.putExtra("files", paths);
						activity.startService(intent);
					}
				}
				// Tracing the loop: CAMERA queries images, switches to VIDEO and loops again, then
				// VIDEO queries videos, switches to CAMERA and breaks. AUDIO never switches and
				// breaks after one query, and a pass that starts from VIDEO leaves the observer on
				// CAMERA.
				if (this.mediaType.equals(MediaType.CAMERA)) {
					this.mediaType = MediaType.VIDEO;
				}else if(this.mediaType.equals(MediaType.VIDEO)){
					this.mediaType = MediaType.CAMERA;
				}
				if (!this.mediaType.equals(MediaType.VIDEO)) {
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, whether from the query or from starting the service, ends this pass
			// and is only logged.
			Logger.debug("HomeActivity", "MediaContentObserver error" ,e);
		}
	}
	

}
