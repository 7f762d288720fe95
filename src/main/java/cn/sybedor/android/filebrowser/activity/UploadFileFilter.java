/*
 * Unlike BackupFileFilter, it passes plain files too, so both files and folders appear in a
 * listing made with it.
 */
package cn.sybedor.android.filebrowser.activity;

import java.io.File;
import java.io.FileFilter;

/**
 * What the upload list shows: every file and folder that is not hidden.
 */
class UploadFileFilter implements FileFilter {
    final LocalFileBrowserActivity activity;

    UploadFileFilter(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File file) {
        return !file.isHidden();
    }
}
