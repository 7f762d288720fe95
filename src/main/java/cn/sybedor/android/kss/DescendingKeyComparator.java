package cn.sybedor.android.kss;

import com.sybedor.client.model.FileMetadata;

import java.util.Comparator;

// Sorts FileMetadata objects by key in descending order; entries without a key come first
final class DescendingKeyComparator implements Comparator {
    /**
     * Example: keys "b" and "a" order as "b", "a". Two null keys compare equal.
     */
    public int compareKeys(FileMetadata lhs, FileMetadata rhs) {
        if (lhs.key != null && rhs.key != null)
            return -1 * lhs.key.compareTo(rhs.key);
        if (lhs.key != null)
            return 1;
        if (rhs.key != null)
            return -1;
        return 0;
    }

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareKeys((FileMetadata)lhs, (FileMetadata)rhs);
	}
}
