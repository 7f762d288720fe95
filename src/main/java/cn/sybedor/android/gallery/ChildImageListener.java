/*
 * Repaints child grid thumbnails when the image cache reports a finished load. It reads the image
 * back from the cache at the same 240x240 fit-center size the adapter requests.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.sybedor.cache.ImageCache;
import cn.sybedor.cache.LoadListener;
import cn.sybedor.skyworth.R;

import java.io.File;

class ChildImageListener implements LoadListener{
final GalleryItemAdapter adapter;
	
	ChildImageListener(GalleryItemAdapter adapter){
	    this.adapter = adapter;
	}

	@Override
	public void onLoaded(String key, String path, boolean loaded) {
	    String fileDir = new File(path).getParent();
	    // Failed loads are ignored, and so are files whose parent directory is not the adapter's
	    // folder. Every holder whose path matches is repainted.
	    if (loaded && TextUtils.equals(adapter.parentDir, fileDir)){
		for(ChildViewHolder holder : adapter.holders){
			if(TextUtils.equals(holder.path, path)){
			    ImageCache loader = adapter.getImageLoader();
    			    Drawable previewsImage = (loader == null) ? null 
				: loader.getCachedImage(key,240,240,ImageView.ScaleType.FIT_CENTER);
			    if (previewsImage == null) {
				holder.thumbnailView.setImageResource(R.drawable.gallery_default_image);
			    } else {
				holder.thumbnailView.setImageDrawable(previewsImage);
			    }
			}
		}
	    }
	}
}
