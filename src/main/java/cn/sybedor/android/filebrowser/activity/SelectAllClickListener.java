/*
 * Click handler that only switches the activity into category mode with setCategoryMode(true); it
 * never turns that mode off.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;

class SelectAllClickListener implements View.OnClickListener {
    final LocalFileBrowserActivity activity;

    SelectAllClickListener(LocalFileBrowserActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(View v) {
        activity.setCategoryMode(true);
    }
}
