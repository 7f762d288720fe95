/*
 * Asks the cache's service for a thumbnail of the key at the given size, and puts it in the cache
 * only when the returned path names an existing file.
 */
package cn.sybedor.cache;

import com.sybedor.log.Logger;

import android.text.TextUtils;

import java.io.File;

/**
 * 从服务获取缩略图，文件存在时放入缓存。
 */
class ThumbLoadTask implements Runnable {

	final ImageCache cache;
	final String key;
	final int width;
	final int height;
	final ImageTask request;
	
	ThumbLoadTask(ImageCache cache, String key, int width, int height, ImageTask request) {
		this.cache = cache;
		this.key = key;
		this.width = width;
		this.height = height;
		this.request = request;
	}

	@Override
	public void run() {
		File file = null;
		String thumb = null;
		try {
			thumb = cache.service.getThumb(key, width, height);
		} catch (Exception e) {
			Logger.warn("ImageCache", "Failed get thumb to service.");
		}
		if (!TextUtils.isEmpty(thumb))
			file = new File(thumb);
		
		if (file != null && file.exists())
			cache.putThumb(key, file, request);
	}

}
