/*
 * Holds the views of one child grid cell, plus the path and sha1 last bound to it, which load
 * callbacks match against.
 */
package cn.sybedor.android.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ChildViewHolder {
	final GalleryItemAdapter adapter;
    	ChildViewHolder(GalleryItemAdapter adapter){
	    this.adapter = adapter;
	}
	public TextView nameView;
	public ImageView thumbnailView;
	public View checkBox;
	
	public String path;
	public String sha1;
}
