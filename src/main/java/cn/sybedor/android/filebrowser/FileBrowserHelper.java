/*
 * Maps an extension to a FileCategory. It also collects, depth first from the storage root, every
 * file whose extension maps to the requested category. The FileFilter decides which entries are
 * visited at all, so a filter that rejects a folder hides its whole subtree.
 */
package cn.sybedor.android.filebrowser;

import android.content.Context;

import cn.sybedor.android.kss.FileTypeRegistry;
import cn.sybedor.android.utils.FormatUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Finds the local files of one FileCategory under the storage root.
 */
public class FileBrowserHelper {

    public FileBrowserHelper(Context context) {
    }

    /**
     * The category of a file extension (without the dot), by the groups of FileTypeRegistry;
     * null for any other extension.
     */
    public static FileCategory getCategory(String ext) {
        // apk is checked before the registry lookup, so it never falls through to the Doc default.
        if ("apk".equalsIgnoreCase(ext)) {
            return FileCategory.Apk;
        }
        int[] ids = FileTypeRegistry.getInstance().getIdsForExtension(ext);
        if (ids.length == 0) {
            return null;
        }
        // Only the first id counts when an extension belongs to several groups: ids 0 and 1 both
        // give Picture, and any id other than 0 to 3 gives Doc.
        switch (ids[0]) {
        case 0:
        case 1:
            return FileCategory.Picture;
        case 2:
            return FileCategory.Music;
        case 3:
            return FileCategory.Video;
        default:
            return FileCategory.Doc;
        }
    }

    /**
     * Walks the storage root through the folders the filter lets in. Slow on a large card, so
     * callers run it off the main thread.
     */
    public ArrayList<File> listCategoryFiles(FileCategory category, FileFilter filter, Object tag) {
        ArrayList<File> files = new ArrayList<File>();
        collect(new File(FormatUtils.getStorageRoot()), category, filter, files);
        return files;
    }

    private void collect(File dir, FileCategory category, FileFilter filter, ArrayList<File> files) {
        File[] children = dir.listFiles(filter);
        // listFiles returns null when dir is not a readable directory; that branch just ends.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, category, filter, files);
            } else if (getCategory(FormatUtils.getExtension(child.getName())) == category) {
                files.add(child);
            }
        }
    }
}
