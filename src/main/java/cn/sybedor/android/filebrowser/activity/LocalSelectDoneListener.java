/*
 * Done-button handler: it uploads the selected paths only when there are any, then finishes the
 * activity either way, so an empty selection just closes the screen.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;

class LocalSelectDoneListener implements View.OnClickListener {
    final LocalFileBrowserActivity activity;

    LocalSelectDoneListener(LocalFileBrowserActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(View v) {
        String[] array = activity.getSelectedPaths();
        if (array != null && array.length > 0) {
            activity.uploadFiles(array);
        }
        activity.finish();
    }
}
