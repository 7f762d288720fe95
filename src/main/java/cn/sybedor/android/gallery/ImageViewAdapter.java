/*
 * Feeds a gallery of full-size images from a cursor whose rows carry "path" and "sha1" columns.
 * newView inflates each page once and stores its views in a PageHolder tag. bindView then asks the
 * application's thumb loader for an 800x600 bitmap, shows a 240x240 thumbnail or a default image
 * while that loads, and preloads the next row once the current image is ready. Column indices are
 * read at construction and again on every cursor swap, and a content change tells the hosting
 * activity to reload.
 */
package cn.sybedor.android.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.cache.ImageCache;
import cn.sybedor.cache.LoadListener;
import cn.sybedor.skyworth.R;
import cn.sybedor.android.utils.NetworkUtils;

public class ImageViewAdapter extends BaseCursorAdapter {
    
    private final LayoutInflater inflater;
    
    /**
     * RefreshHandler turns message 2 into notifyDataSetChanged on this adapter, at most once a
     * second.
     */
    Handler handler = new RefreshHandler(this);
    
    private final LoadListener loadListener = new PageLoadListener(this);
    
    private int pathColumn;
    
    private int sha1Column;

    private ImageCache imageCache;

    private ReloadListener host;
    
    /**
     * Fetches the thumb loader from the application singleton on first use. If the loader comes
     * back null, the next call tries again.
     */
    private final ImageCache getImageCache() {
        if (imageCache == null) {
            final SybedorApplication application = SybedorApplication.getInstance();
            imageCache = application.getThumbLoader();
        }

        return imageCache;
    }
    
    /**
     * getColumnIndexOrThrow throws if the cursor lacks either column. A null cursor leaves the
     * previous indices in place.
     */
    private void readColumnIndices(final Cursor c) {
        if (c != null) {
            pathColumn = c.getColumnIndexOrThrow("path");
            sha1Column = c.getColumnIndexOrThrow("sha1");
        }
    }
    
    public ImageViewAdapter(final ImageViewActivity context, final Cursor c) {
        super(context, c, false);

        readColumnIndices(c);
        inflater = LayoutInflater.from(context);
        // The activity itself is the reload listener, so onContentChanged calls back into it.
        this.host = context;
    }

    @Override
    public Cursor swapCursor(final Cursor c) {
        // Indices are read before delegating so that any rebind after the swap reads the new
        // cursor's columns.
        readColumnIndices(c);
        return super.swapCursor(c);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.imageview_item, null);
        PageHolder holder = new PageHolder(this);
        holder.progressBar = (ProgressBar) v.findViewById(R.id.adapter_slidegallery_progressbar);
        holder.image = (ScaleImageView) v.findViewById(R.id.adapter_slidegallery_scaleimageview);
        // The view is inflated without a parent, so its layout params are set here to fill the
        // Gallery page.
        v.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        v.setTag(holder);
        return v;
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        if (host != null) {
            host.onReload();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PageHolder holder = (PageHolder) view.getTag();
        
        final String path = cursor.getString(pathColumn);
        final String sha1 = cursor.getString(sha1Column);
        ImageCache cache = getImageCache();
        
        // With no cache, b stays null and the page shows the default image without starting any
        // load.
        Bitmap b = cache == null? null : cache.loadBitmap(sha1, path, loadListener, 800, 600, ImageView.ScaleType.FIT_CENTER, false);
        if(b == null) {
            // The spinner is shown only when a network is available, since only then can the full
            // image arrive.
            if(NetworkUtils.isNetworkAvailable(context, true, false)){
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
            // Show a smaller preview while the full image is loading
            b = cache == null? null : cache.loadThumbnail(sha1, path, loadListener, 240, 240, ImageView.ScaleType.FIT_CENTER, true, true);
            if(b == null){
                holder.image.setImageResource(R.drawable.gallery_default_image);
            }else{
                holder.image.setBitmap(b);
            }
            
        } else {
            // b is non-null only if the cache exists, so cache is safe to use for the preload
            // below.
            holder.progressBar.setVisibility(View.GONE);
            holder.image.setBitmap(b);
            
            // Preload the next image
            if(!cursor.isLast()){
                // Advances the cursor one row to read the next item's columns, then requests its
                // full-size bitmap with the same size and listener.
                cursor.moveToNext();
                
                final String path4next = cursor.getString(pathColumn);
                cache.loadBitmap(
                        cursor.getString(sha1Column), path4next, loadListener,
                        800, 600, ImageView.ScaleType.FIT_CENTER, false);
            }
        }
    }
    
}
