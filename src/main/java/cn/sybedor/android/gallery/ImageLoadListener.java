/*
 * Repaints folder tiles in GalleryAdapter when a preview finishes loading, by scanning every
 * holder for the loaded path.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.sybedor.cache.ImageCache;
import cn.sybedor.cache.LoadListener;
import cn.sybedor.skyworth.R;

class ImageLoadListener implements LoadListener{
final GalleryAdapter adapter;
	
	ImageLoadListener(GalleryAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public void onLoaded(String key, String path, boolean loaded) {
		if(!loaded) return;
		for(ViewHolder holder : adapter.holders){
			if(TextUtils.equals(holder.path, path)){
				ImageCache loader = adapter.getImageLoader();
    			    	// Gets the drawable by calling loadImage again with the holder's stored
    			    	// hash and path, the same listener and the same size. It falls back to the
    			    	// default image when the call returns null.
    			    	Drawable previewsImage = (loader == null) ? null 
					: loader.loadImage(holder.previewHash,holder.path,
						adapter.imageListener,240,240,ImageView.ScaleType.FIT_CENTER);
				if (previewsImage == null) {
					holder.thumbnailView.setImageResource(R.drawable.gallery_default_image);
				} else {
					holder.thumbnailView.setImageDrawable(previewsImage);
				}
			}
		}
	}
}
