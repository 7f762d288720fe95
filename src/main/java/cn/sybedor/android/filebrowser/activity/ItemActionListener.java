/*
 * Dialog button handler that works only on the first selected path, resolving its cache file
 * through CacheDirs for the activity's current account; the button index is ignored.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

import cn.sybedor.cache.CacheDirs;

import java.io.File;

/**
 * Deletes the cached copy of the selected item and downloads it again.
 */
class ItemActionListener implements DialogInterface.OnClickListener {
    final FileBrowserBasicActivity activity;

    ItemActionListener(FileBrowserBasicActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String selectItem = activity.getFirstSelectedPath();
        File cacheFile = CacheDirs.getInstance().getCacheFile(selectItem,
                activity.currentAccount);
        // The new download starts only if deleting the old cache file succeeded; on failure
        // nothing else happens here.
        if (activity.deleteLocalFile(cacheFile)) {
            activity.downloadFile(activity.currentPath, selectItem, CacheDirs
                    .getFileName(selectItem));
        }
    }
}
