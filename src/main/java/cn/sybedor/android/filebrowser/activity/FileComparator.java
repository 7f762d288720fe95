/*
 * Orders directories ahead of regular files, and within each group sorts by case-sensitive
 * String.compareTo on the name, so "B.txt" (code 66) comes before "a.txt" (code 97).
 */
package cn.sybedor.android.filebrowser.activity;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator<File> {
	final LocalFileBrowserActivity activity;
	
	FileComparator(LocalFileBrowserActivity activity) {
		this.activity = activity;
	}
	
    public int compareFiles(File object1, File object2) {
        // A directory paired with a file always sorts first, whichever argument position it is in.
        if (object2.isDirectory() && !object1.isDirectory()) {
            return 1;
        } else if (object1.isDirectory() && !object2.isDirectory()) {
            return -1;
        }
        return object1.getName().compareTo(object2.getName());
    }

    @Override
    public int compare(File f1, File f2) {
        return compareFiles(f1, f2);
    }
}
