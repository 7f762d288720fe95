/*
 * Cache load listener for ImageViewAdapter: it asks the adapter's handler, by message 2, to redraw
 * after an image finishes loading. The key and path are not read.
 */
package cn.sybedor.android.gallery;

import cn.sybedor.cache.LoadListener;

class PageLoadListener implements LoadListener {

    final ImageViewAdapter owner;

    PageLoadListener(ImageViewAdapter owner) {
        this.owner = owner;
    }
    
    @Override
    public void onLoaded(String key, String path, boolean loaded) {
        // Only finished loads ask for a refresh. Removing first keeps at most one message 2
        // queued.
        if (loaded) {
            owner.handler.removeMessages(2);
            owner.handler.sendEmptyMessage(2);
        }
    }
    
}
