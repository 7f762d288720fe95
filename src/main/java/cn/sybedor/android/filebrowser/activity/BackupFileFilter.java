/*
 * Given to listFiles, so any listing made with this filter contains no plain files at any depth.
 */
package cn.sybedor.android.filebrowser.activity;

import java.io.File;
import java.io.FileFilter;

/**
 * What the backup and download pickers show: folders only, hidden ones left out.
 */
class BackupFileFilter implements FileFilter {
    final LocalFileBrowserActivity activity;

    BackupFileFilter(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !file.isHidden();
    }
}
