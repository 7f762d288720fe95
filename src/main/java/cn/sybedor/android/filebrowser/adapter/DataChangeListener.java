/*
 * Rebinds every row of the given adapter when the cache reports a successful load, so a thumbnail
 * finished in the background gets shown; failed loads are ignored.
 */
package cn.sybedor.android.filebrowser.adapter;

import cn.sybedor.cache.LoadListener;

class DataChangeListener implements LoadListener {
    final FileListAdapter adapter;

    
    DataChangeListener(FileListAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public void onLoaded(String name,
            String hashKey, boolean success) {
        if (success) {
            adapter.notifyDataSetChanged();
        }
    }
}
