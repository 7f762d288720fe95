/*
 * Serves decoded thumbnails from memory and, on a miss, either runs ThumbLoadTask at once or asks
 * IThumbService asynchronously, with the result later installed by putThumb. load works under the
 * lock on this to find or create the key's RequestQueue, ask it whether the held image covers the
 * request, and queue the request when the service is asked. putThumb decodes outside the lock,
 * installs a first or better bitmap in a new queue, and posts each served listener's callback to
 * the main thread. release undoes the thread and receiver the constructor sets up.
 */
package cn.sybedor.cache;

import com.sybedor.log.Logger;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.util.LruCache;
import android.util.Pair;
import android.widget.ImageView;

import cn.sybedor.android.kss.IThumbService;
import cn.sybedor.android.kss.KssActions;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Thumbnails from the thumbnail service, decoded and kept in memory by key (the file's sha1).
 * Each key has one RequestQueue holding the largest image loaded and the requests still waiting.
 * A miss asks the service, which answers with the ACTION_THUMB_LOADED broadcast; ThumbReceiver
 * decodes it on this cache's thread and the served LoadListeners are told on the main thread.
 */
public class ImageCache {

    /** Images come from the thumbnail service, never the original, so a queue serves only the requests its size covers. */
    private static final int MODE_THUMB = 2;

    final IThumbService service;

    private final Context context;

    private final HandlerThread thread;

    private final Handler handler;

    /**
     * Listener callbacks are posted here so they always run on the main thread, whichever thread
     * putThumb runs on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ThumbReceiver receiver;

    /**
     * The limit is in bytes because sizeOf returns bitmap bytes: with a 256 MB heap limit, images
     * may use 32 MB. Queues without a bitmap count 0 and take no room.
     */
    private final LruCache<String, RequestQueue> images = new LruCache<String, RequestQueue>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, RequestQueue queue) {
            return queue.value == null ? 0 : ((Bitmap) queue.value).getByteCount();
        }
    };

    public ImageCache(Context context, IThumbService service) {
        this.context = context;
        this.service = service;
        thread = new HandlerThread("ImageCache");
        thread.start();
        handler = new Handler(thread.getLooper());
        receiver = new ThumbReceiver(this);
        context.registerReceiver(receiver, new IntentFilter(KssActions.ACTION_THUMB_LOADED));
    }

    public Handler getHandler() {
        return handler;
    }

    public void release() {
        // After quit, messages still queued on handler are dropped; evictAll discards every queue,
        // pending requests included.
        context.unregisterReceiver(receiver);
        thread.quit();
        images.evictAll();
    }

    /**
     * Returns the image when the cache holds one large enough, else null; the service is then asked
     * for it and listener is told once it is in the cache.
     */
    public Drawable loadImage(String key, String path, LoadListener listener, int width,
            int height, ImageView.ScaleType scaleType) {
        return toDrawable(load(key, path, listener, width, height, scaleType, false, 2));
    }

    /**
     * Reads the memory cache only.
     */
    public Drawable getCachedImage(String key, int width, int height, ImageView.ScaleType scaleType) {
        // Even this read-only call leaves an empty queue for an unknown key, because load creates
        // one first.
        return toDrawable(load(key, null, null, width, height, scaleType, false, 0));
    }

    /**
     * localOnly takes the image only from the service's stored thumbnails, without a download.
     */
    public Bitmap loadBitmap(String key, String path, LoadListener listener, int width,
            int height, ImageView.ScaleType scaleType, boolean localOnly) {
        return load(key, path, listener, width, height, scaleType, false, localOnly ? 1 : 2);
    }

    /**
     * anySize returns whatever image the cache holds for key, even one smaller than asked.
     */
    public Bitmap loadThumbnail(String key, String path, LoadListener listener, int width,
            int height, ImageView.ScaleType scaleType, boolean anySize, boolean localOnly) {
        return load(key, path, listener, width, height, scaleType, anySize, localOnly ? 1 : 2);
    }

    /**
     * source: 0 memory only, 1 the service's stored thumbnail (read at once), 2 the service,
     * downloading when needed.
     */
    private Bitmap load(String key, String path, LoadListener listener, int width, int height,
            ImageView.ScaleType scaleType, boolean anySize, int source) {
        if (key == null) {
            return null;
        }
        ImageTask task = new ImageTask(path, width, height, scaleType, listener);
        RequestQueue queue;
        boolean needLoad;
        // The lock is needed because putThumb reads and replaces the same queues from another
        // thread; get also marks the key as recently used.
        synchronized (this) {
            queue = images.get(key);
            if (queue == null) {
                queue = new RequestQueue();
                images.put(key, queue);
            }
            // needsLoad decides whether the held image falls short of this task; only source 2
            // queues the task, for putThumb to serve later.
            needLoad = queue.needsLoad(task);
            if (needLoad && source == 2) {
                queue.put(task);
            }
        }
        if (needLoad && source == 2) {
            // The remote call is made outside the lock; the scale type goes in extras under
            // "type", and the image comes back later rather than as a return value.
            Bundle extras = new Bundle();
            extras.putSerializable("type", scaleType);
            try {
                service.loadThumb(key, path, width, height, extras, true);
            } catch (RemoteException e) {
                Logger.warn("ImageCache", "Failed load thumb from service.", e);
            }
        } else if (needLoad && source == 1) {
            // Runs on the calling thread; the queue is looked up again because the entry may have
            // been replaced or removed while the task ran.
            new ThumbLoadTask(this, key, width, height, task).run();
            queue = images.get(key);
            needLoad = queue == null || queue.needsLoad(task);
        }
        Object value = queue == null ? null : queue.value;
        // When the held image does not cover the request, needLoad is true and the result is null,
        // unless anySize asks for the held image, which may itself be null.
        return (!needLoad || anySize) ? (Bitmap) value : null;
    }

    private Drawable toDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Decodes file for request (a null file is a failed load) and tells the listeners it serves.
     * A larger image already held is kept.
     */
    void putThumb(final String key, File file, ImageTask request) {
        // Decoding happens before the lock is taken, so slow file reads do not block callers of
        // load.
        Bitmap bitmap = file == null ? null : decode(file, request.width, request.height);
        HashSet served;
        synchronized (this) {
            RequestQueue queue = images.get(key);
            if (bitmap == null) {
                if (queue == null) {
                    return;
                }
                // Takes the failed request off the queue; the returned set holds the listeners to
                // be told of the failure.
                served = queue.remove(request);
                // Nothing loaded yet: the key starts afresh so a later request asks again.
                if (served == null) {
                    images.remove(key);
                }
            } else {
                // A new RequestQueue is put instead of setting the bitmap on the old one, because
                // LruCache measures an entry's size only when it is put; putAll carries the
                // pending requests over.
                if (queue == null || queue.value == null || queue.needsLoad(request)) {
                    RequestQueue loaded = new RequestQueue();
                    loaded.putAll(queue);
                    loaded.setValue(bitmap);
                    loaded.width = request.width;
                    loaded.height = request.height;
                    loaded.mode = MODE_THUMB;
                    loaded.loaded = true;
                    images.put(key, loaded);
                    queue = loaded;
                }
                // The held image is kept when it already covers the request; either way the queue
                // then hands over the requests it now serves.
                served = queue.drainMatching();
            }
        }
        if (served == null) {
            return;
        }
        final boolean success = bitmap != null;
        for (Iterator it = served.iterator(); it.hasNext();) {
            final Pair pair = (Pair) it.next();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((LoadListener) pair.second).onLoaded(key, (String) pair.first, success);
                }
            });
        }
    }

    private static Bitmap decode(File file, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        int sample = 1;
        // Doubles the sample while the image, halved once more, still covers the target: 1600x1200
        // for 400x300 gives 2, then 4 (400x300), and stops before 8. A width or height of 0 or
        // less decodes at full size. A file that is not an image has outWidth -1 and decodes to
        // null, which putThumb treats as a failure.
        while (width > 0 && height > 0 && opts.outWidth / (sample * 2) >= width
                && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * Deletes the files under root whose names are not among keys, descending into folders when
     * recursive.
     */
    public static void cleanup(HashSet keys, String root, boolean recursive) {
        File[] files = new File(root).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    cleanup(keys, f.getAbsolutePath(), true);
                }
            } else if (!keys.contains(f.getName())) {
                f.delete();
            }
        }
    }
}
