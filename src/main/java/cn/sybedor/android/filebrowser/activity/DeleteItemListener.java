/*
 * Dialog button handler that deletes only the first selected path, wrapping it in a one-element
 * array for the activity's deleteFiles call; the button index is ignored.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;

/**
 * Delete selected item.
 */
class DeleteItemListener implements DialogInterface.OnClickListener {
    final FileBrowserBasicActivity activity;

    DeleteItemListener(FileBrowserBasicActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String selectItem = activity.getFirstSelectedPath();
        activity.deleteFiles(new String[] {
            selectItem
        });
    }
}
