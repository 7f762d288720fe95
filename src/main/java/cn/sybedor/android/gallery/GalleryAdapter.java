/*
 * Binds a folder cursor to gallery tiles showing each folder's name, item count and first preview
 * thumbnail. bindColumns resolves column indexes at construction and on every swapCursor, and
 * bindView reads them. newView records each holder so ImageLoadListener can find the tile for a
 * finished load. Content changes go through GalleryHandler, which lets onDataChanged requery and
 * notify the activity at most once per second.
 */
package cn.sybedor.android.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.android.kss.FileTypeRegistry;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.cache.ImageCache;
import cn.sybedor.cache.LoadListener;
import cn.sybedor.skyworth.R;

import java.util.ArrayList;

public class GalleryAdapter extends BaseCursorAdapter {
	private final LayoutInflater inflater;
	private int pathIndex;
	private int nameIndex;
	private int previewsIndex;
	private int countIndex;
	private ImageCache imageLoader;
	private ReloadListener listener;
	
	/**
	 * Grows by one per newView; ImageLoadListener scans it for tiles whose path matches a finished
	 * load.
	 */
	ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
		
	public GalleryAdapter(GalleryActivity context,Cursor c) {
		super(context, c, false);
		inflater = LayoutInflater.from(context);
		listener = context;
		bindColumns(c);
	}
	
	/**
	 * Fetched from the application on first use and may still be null, which callers turn into the
	 * default image.
	 */
	final ImageCache getImageLoader(){
	    if(imageLoader==null){
		imageLoader = SybedorApplication.getInstance().getThumbLoader();
	    }
	    return imageLoader;
	}
	
	/**
	 * Calls the base content-change handling directly, skipping the throttled override below, and
	 * then tells the activity to reload.
	 */
	final void onDataChanged(){
	    super.onContentChanged();
	    if(listener != null) listener.onReload();
	}
	
	private void bindColumns(Cursor c){
		if(c!=null){
			pathIndex = c.getColumnIndexOrThrow("path");
			nameIndex = c.getColumnIndexOrThrow("name");
			// The count and preview columns are named by entry 1 of the registry's type names and
			// type prefixes.
			countIndex = c.getColumnIndexOrThrow(FileTypeRegistry.getInstance().getTypeNames()[1]);
			previewsIndex = c.getColumnIndexOrThrow(FileTypeRegistry.getInstance().getTypePrefixes()[1]);
		}
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		bindColumns(cursor);
		return super.swapCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.gallery_item, null);
		ViewHolder holder = new ViewHolder(this);
		holder.nameView = (TextView)view.findViewById(R.id.textView_name);
		holder.countView = (TextView)view.findViewById(R.id.textView_number);
		holder.thumbnailView = (ImageView)view.findViewById(R.id.imageView_thumbnail);
		view.setTag(holder);
		holders.add(holder);
		return view;
	}
	
	@Override
	protected void onContentChanged() {
	    // Posts message 1 instead of requerying, so GalleryHandler can merge bursts into at most
	    // one refresh per second.
	    handler.sendEmptyMessage(1);
	}
	
	private Handler handler = new GalleryHandler(this);
	
	final LoadListener imageListener = new ImageLoadListener(this);
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String path = cursor.getString(pathIndex);
		String name = cursor.getString(nameIndex);
		String previews = cursor.getString(previewsIndex);
		int count = cursor.getInt(countIndex);
		
		Pair[] prevs = null;
		if (!TextUtils.isEmpty(previews)) {
		    prevs = KssFile.parserPreviews(path, previews);
		}
		Drawable previewsImage = null;
		
		if(TextUtils.isEmpty(name)) name = context.getString(R.string.name_rootpath);
		
		((TextView)holder.nameView).setText(name);
		// A negative count shows a loading text in place of a number; a count of 12 is shown as
		// "(12)".
		if(count<0){
		    ((TextView)holder.countView).setText(R.string.gallery_onloading);
		}else{
		    ((TextView)holder.countView).setText(String.format("("+"%d"+")", count));
		}
		
		if (prevs != null && prevs.length > 0) {
			ImageCache loader = getImageLoader();
    			// Only the first preview pair is used, with second as the cache key and first as
    			// the file path. While the result is null the tile shows the default image until
    			// imageListener repaints it.
    			previewsImage = (loader == null) ? null 
    			    	: loader.loadImage((String)prevs[0].second,(String)prevs[0].first,
    			    		imageListener,240,240, ImageView.ScaleType.FIT_CENTER);
    			holder.path = (String)prevs[0].first;
    			holder.previewHash = (String)prevs[0].second;
		} 
		
		if (previewsImage == null) {
			holder.thumbnailView.setImageResource(R.drawable.gallery_default_image);
		} else {
			holder.thumbnailView.setImageDrawable(previewsImage);
		}
		
	}

}
