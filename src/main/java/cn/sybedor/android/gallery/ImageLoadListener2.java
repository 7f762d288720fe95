package cn.sybedor.android.gallery;

import cn.sybedor.cache.LoadListener;

class ImageLoadListener2 implements LoadListener {

    final ImageViewAdapter owner;

    ImageLoadListener2(ImageViewAdapter owner) {
        this.owner = owner;
    }
    
    @Override
    public void onLoaded(String path, String hash, boolean isFetch) {
        // Only loads flagged isFetch ask for a refresh. Removing first keeps at most one message 2
        // queued.
        if (isFetch) {
            owner.handler.removeMessages(2);
            owner.handler.sendEmptyMessage(2);
        }
    }
    
}
