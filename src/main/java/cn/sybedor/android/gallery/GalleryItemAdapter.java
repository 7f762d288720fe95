/*
 * Binds a cursor of image files from the folder parentDir to grid cells showing a thumbnail and,
 * in select mode, a selection mark. bindView starts a cache load with ChildImageListener as
 * callback, but while the list scrolls it shows only already cached thumbnails. setScrolling
 * switches that mode and posts redraw messages to GalleryItemAdapterHandler. Content changes are
 * sent there too, as message 1, and throttled to one refresh per second before onDataChanged
 * requeries and notifies the activity.
 */
package cn.sybedor.android.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.cache.ImageCache;
import cn.sybedor.cache.LoadListener;
import cn.sybedor.skyworth.R;

import java.util.ArrayList;

public class GalleryItemAdapter extends BaseCursorAdapter {
    private static final ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private final LayoutInflater inflater;
    private int nameIndex;
    private int pathIndex;
    private int sha1Index;
    private ReloadListener listener;
    /**
     * Folder whose files this adapter shows; ChildImageListener ignores loads from any other
     * folder.
     */
    final String parentDir;
    
    /**
     * True when bindView may start loads, false while scrolling; it starts out true.
     */
    private boolean loadByPath;
    private ImageCache imageLoader;

    /**
     * Grows by one per newView; ChildImageListener scans it for cells matching a finished path.
     */
    ArrayList<ChildViewHolder> holders = new ArrayList<ChildViewHolder>();

    public GalleryItemAdapter(GalleryItemActivity context, Cursor c,
	    String parentDir) {
	super(context, c, false);
	this.parentDir = parentDir;
	inflater = LayoutInflater.from(context);
	listener = context;
	loadByPath = true;
	bindColumns(c);
    }
    
    final ImageCache getImageLoader(){
	    if(imageLoader==null){
		imageLoader = SybedorApplication.getInstance().getThumbLoader();
	    }
	    return imageLoader;
	}

    final void onDataChanged() {
	super.onContentChanged();
	if (listener != null)
	    listener.onReload();
    }

    private void bindColumns(Cursor c) {
	if (c != null) {
	    pathIndex = c.getColumnIndexOrThrow("path");
	    nameIndex = c.getColumnIndexOrThrow("name");
	    sha1Index = c.getColumnIndexOrThrow("sha1");
	}
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
	bindColumns(cursor);
	return super.swapCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	View view = inflater.inflate(R.layout.gallery_item_child, null);
	ChildViewHolder holder = new ChildViewHolder(this);
	holder.nameView = (TextView) view.findViewById(R.id.textView_name);
	// The name view is hidden in every cell, though bindView still sets its text.
	holder.nameView.setVisibility(View.GONE);
	holder.thumbnailView = (ImageView) view
		.findViewById(R.id.imageView_thumbnail);
	holder.checkBox = (View) view.findViewById(R.id.checkBox_selected);
	view.setTag(holder);
	holders.add(holder);
	return view;
    }

    @Override
    protected void onContentChanged() {
	handler.sendEmptyMessage(1);
    }

    private Handler handler = new GalleryItemAdapterHandler(this);

    private final LoadListener imageListener = new ChildImageListener(this);

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	ChildViewHolder holder = (ChildViewHolder) view.getTag();
	String path = cursor.getString(pathIndex);
	String name = cursor.getString(nameIndex);
	String sha1 = cursor.getString(sha1Index);

	holder.nameView.setText(name);

	// Stored so ChildImageListener can match load callbacks to this cell.
	holder.path = path;
	holder.sha1 = sha1;
	
	// Selected cells get alpha 150 of 255 and a visible check box. Every other case restores full
	// opacity and hides the box, which recycled views need.
	if (((GalleryItemActivity) context).isSelectMode()) {
	    if (((GalleryItemActivity) context).isSelected(path)) {
		holder.thumbnailView.setAlpha(150);

		holder.checkBox.setVisibility(View.VISIBLE);
	    } else {
		holder.thumbnailView.setAlpha(255);
		holder.checkBox.setVisibility(View.INVISIBLE);
	    }
	} else {
	    holder.checkBox.setVisibility(View.INVISIBLE);
	    holder.thumbnailView.setAlpha(255);
	}
	
	ImageCache loader = getImageLoader();
	Drawable previewsImage;
	if (loadByPath) {
	    previewsImage = (loader == null) ? null : loader
		.loadImage(sha1, path, imageListener, 240, 240, scaleType);
	} else {
	    // while scrolling only already cached images are shown
	    previewsImage = (loader == null) ? null : loader
		.getCachedImage(sha1, 240, 240, scaleType);
	}

	if (previewsImage == null) {
	    holder.thumbnailView.setImageResource(R.drawable.gallery_default_image);
	} else {
	    holder.thumbnailView.setImageDrawable(previewsImage);
	}

    }
    
    /**
     * When scrolling starts, a pending message 3 is replaced by one posted 5000 ms later. When
     * scrolling stops, pending 2 and 3 are cleared and message 2 is posted at once. That rebinds
     * the cells, so those that showed only cached images start real loads.
     */
    public void setScrolling(boolean scrollState) {
	loadByPath = !scrollState;
	if (loadByPath) {
	    handler.removeMessages(3);
	    handler.removeMessages(2);
	    handler.sendEmptyMessage(2);
	} else {
	    handler.removeMessages(3);
	    handler.sendEmptyMessageDelayed(3, 5000L);
	}
    }
}
