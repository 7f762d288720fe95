/*
 * Turns a thumbnail broadcast intent into a cache entry. It reads the source path, cache key,
 * size, optional scale type and produced file from the extras, rebuilds the request from them, and
 * hands all of it to the receiver's cache.
 */
package cn.sybedor.cache;

import com.sybedor.log.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

/**
 * 在Handler中解析缩略图广播的内容并放入缓存。
 */
class ThumbIntentTask implements Runnable {

	final ThumbReceiver receiver;
	final Intent intent;
	
	ThumbIntentTask(ThumbReceiver receiver, Intent intent) {
		this.receiver = receiver;
		this.intent = intent;
	}

	@Override
	public void run() {
		// 账号读取后未使用
		intent.getStringExtra("account");
		String source = intent.getStringExtra("path");
		String path = intent.getStringExtra("key");
		// An error extra does not stop the entry from being put; it is only logged after putThumb.
		Throwable error = (Throwable) intent.getSerializableExtra("error");
		Bundle extra = intent.getBundleExtra("extra");
		ImageView.ScaleType scaleType = null;
		if (extra != null)
			scaleType = (ImageView.ScaleType) extra.getSerializable("type");
		
		// Missing sizes default to -1.
		int width = intent.getIntExtra("width", -1);
		int height = intent.getIntExtra("height", -1);
		ImageTask request = new ImageTask(source, width, height, scaleType, null);
		
		String thumb = intent.getStringExtra("dest");
		// A missing "dest" extra passes a null file to putThumb.
		File thumbFile = thumb != null ? new File(thumb) : null;
		
		receiver.cache.putThumb(path, thumbFile, request);
		
		if (error != null)
			Logger.warn("ImageCache", "Failed got thumb:" + source, error);
	}

}
