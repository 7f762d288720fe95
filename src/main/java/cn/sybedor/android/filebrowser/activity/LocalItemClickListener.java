/*
 * Item click handler for the local browser: it looks up the clicked row's File in the activity's
 * fileList by position and passes it to openDirectory.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class LocalItemClickListener implements AdapterView.OnItemClickListener {
    final LocalFileBrowserActivity activity;

    LocalItemClickListener(LocalFileBrowserActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = (File) activity.fileList.get(position);
        activity.openDirectory(file);
    }
}
