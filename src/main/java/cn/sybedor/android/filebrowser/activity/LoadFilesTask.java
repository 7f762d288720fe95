package cn.sybedor.android.filebrowser.activity;

import android.os.AsyncTask;

import cn.sybedor.android.filebrowser.FileCategory;
import cn.sybedor.skyworth.R;

import java.util.ArrayList;

/**
 * Finds one category's files on a worker thread, behind a progress dialog, then refills the
 * activity's fileList with them.
 */
class LoadFilesTask extends AsyncTask<Void, Void, Boolean> {
    final LocalFileBrowserActivity activity;
    private ArrayList list;

    public LoadFilesTask(LocalFileBrowserActivity _activity, FileCategory category) {
        activity = _activity;
        // Set on the calling thread before doInBackground reads it.
        activity.currentCategory = category;
    }

    /**
     * This will be called in sub-thread
     */
    protected Boolean loadFiles(Void... params) {
        try {
            list = activity.browserHelper.listCategoryFiles(activity.currentCategory,
                    activity.uploadFilter, null);
        } catch (Exception e) {
            com.sybedor.log.Logger.error("LocalFileBrowserActivity",
                    "load category failed", e);
        }
        return true;
    }

    protected void onLoadDone(Boolean result) {
        super.onPostExecute(result);
        activity.dismissProgressDialog();
        // Cleared and refilled on the main thread, which the list view reads. On an exception the
        // old contents stay, and true is returned either way.
        if (list != null) {
            activity.fileList.clear();
            activity.fileList.addAll(list);
        }
        activity.fileAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showProgressDialog(R.string.loading);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return loadFiles(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onLoadDone(result);
    }
}
