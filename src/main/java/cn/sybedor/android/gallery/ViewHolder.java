/*
 * Holds the views of one folder tile, plus the preview path and hash last bound, which
 * ImageLoadListener matches and reloads by.
 */
package cn.sybedor.android.gallery;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	final GalleryAdapter adapter;
    	ViewHolder(GalleryAdapter adapter){
		this.adapter = adapter;
	}
    
    	public TextView nameView;
        public TextView countView;
        public ImageView thumbnailView;
        public String path;
        public String previewHash;
}
