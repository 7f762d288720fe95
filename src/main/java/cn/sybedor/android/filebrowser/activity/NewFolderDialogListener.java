/*
 * Dialog button handler that creates a folder inside the activity's current directory from the
 * name typed in the dialog's view, then opens the new folder on success.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sybedor.skyworth.R;

import java.io.File;

class NewFolderDialogListener implements android.content.DialogInterface.OnClickListener {
    final LocalFileBrowserActivity activity;
    final View view;

    NewFolderDialogListener(LocalFileBrowserActivity _activity, View view) {
        activity = _activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText editText = (EditText) view.findViewById(R.id.new_folder_name);
        // Trimmed first, so a name made only of spaces counts as empty and gets the
        // unavailable-name toast.
        String name = editText.getEditableText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            activity.showToast(activity
                    .getString(R.string.unavailable_new_folder_name));
        } else {
            File newFile = new File(activity.currentDir, name);
            // mkdir creates a single level and returns false when the folder already exists or
            // cannot be made; either case shows the failure toast with the name.
            if (newFile.mkdir()) {
                activity.openDirectory(newFile);
            } else {
                activity.showToast(activity.getString(R.string.new_folder_failed,
                        newFile.getName()));
            }
        }
    }
}
