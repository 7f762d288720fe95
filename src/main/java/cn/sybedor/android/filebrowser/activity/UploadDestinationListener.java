/*
 * Click handler that opens FileBrowserDialogActivity with the "upload" action under request code
 * 1000. Its boolean extra is true exactly when the activity's selected-file list is empty.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.view.View;

class UploadDestinationListener implements View.OnClickListener {
    final LocalFileBrowserActivity activity;

    UploadDestinationListener(LocalFileBrowserActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, FileBrowserDialogActivity.class);
        intent.setAction("upload");
        intent.putExtra("is_select_upload_destination",
                activity.getSelectedFiles().size() == 0);
        activity.startActivityForResult(intent, 1000);
    }
}
