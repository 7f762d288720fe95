package cn.sybedor.android.filebrowser.activity;

import android.os.AsyncTask;

import cn.sybedor.android.filebrowser.FileCategory;
import cn.sybedor.skyworth.R;

import java.util.ArrayList;

/**
 * Refills the activity's fileList with one category's files on a worker thread, behind a progress
 * dialog.
 */
class LoadFilesTask extends AsyncTask<Void, Void, Boolean> {
    final LocalFileBrowserActivity activity;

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
            ArrayList list = activity.browserHelper.listCategoryFiles(activity.currentCategory,
                    activity.uploadFilter, null);
            // Cleared and refilled on the worker thread. On an exception the old contents stay,
            // and true is returned either way.
            activity.fileList.clear();
            activity.fileList.addAll(list);
        } catch (Exception e) {
            com.sybedor.log.Logger.error("LocalFileBrowserActivity",
                    "load category failed", e);
        }
        return true;
    }

    protected void onLoadDone(Boolean result) {
        super.onPostExecute(result);
        activity.dismissProgressDialog();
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
