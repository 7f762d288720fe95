/*
 * Caches the folders table in memory as a tree. It keeps three maps in step: path to fid, fid to
 * path, and parent path to the set of child paths. reload rebuilds everything from the provider.
 * put, putAll, updatePath and removePath change single entries, and queryIds and queryPaths walk
 * the tree between two depths below a path. Paths are normalized before most lookups so keys
 * match. getOrInsertId adds a missing row through the provider but leaves the maps unchanged, so
 * the new id is seen only after a later put or reload.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class PathIdMap {
    private final ContentResolver resolver;
    /**
     * Keys are normalized paths and values are Integer fids.
     */
    private final HashMap pathToId;
    /**
     * Maps a normalized parent path to a HashSet of its child paths. A parent may be a key here
     * without having an id of its own.
     */
    private final HashMap parentToChildPaths;
    /**
     * Holds the reverse of pathToId, keyed by int fid.
     */
    private final SparseArray idToPath;

    private PathIdMap(ContentResolver resolver) {
        this.resolver = resolver;
        this.pathToId = new HashMap();
        this.parentToChildPaths = new HashMap();
        this.idToPath = new SparseArray();
    }

    /**
     * The map is loaded at once, so a new instance already reflects the table.
     */
    static PathIdMap create(ContentResolver resolver) {
        PathIdMap map = new PathIdMap(resolver);
        map.reload();
        return map;
    }

    /**
     * Depth 0 is keyPath itself, and each level down lowers both bounds by one. For example, with
     * from=1 and to=2, the key itself is skipped, its children (0,1) and grandchildren (-1,0) are
     * added, and the walk stops below that at to=-1.
     */
    private void collectIds(String keyPath, int depthFrom, int depthTo,
            HashSet out) {
        if (depthTo < 0) {
            return;
        }
        // Only paths with an id are added. The walk still passes through parents that have no id,
        // so their descendants can still be collected.
        if ((depthFrom <= 0) && pathToId.containsKey(keyPath)) {
            out.add(pathToId.get(keyPath));
        }
        HashSet children = (HashSet) parentToChildPaths.get(keyPath);
        if ((null != children) && !children.isEmpty()) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                String child = (String) it.next();
                collectIds(child, depthFrom - 1, depthTo - 1, out);
            }
        }
    }

    /**
     * Walks the tree like collectIds but collects the paths themselves.
     */
    private void collectPaths(String keyPath, int depthFrom, int depthTo,
            HashSet out) {
        if (depthTo < 0) {
            return;
        }
        if ((depthFrom <= 0) && pathToId.containsKey(keyPath)) {
            out.add(keyPath);
        }
        HashSet children = (HashSet) parentToChildPaths.get(keyPath);
        if ((null != children) && !children.isEmpty()) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                String child = (String) it.next();
                collectPaths(child, depthFrom - 1, depthTo - 1, out);
            }
        }
    }

    /**
     * Records the id in both directions and links the path under its parent's child set, creating
     * that set if it is missing. If normalizing gives null, the id is still mapped but no tree
     * link is made.
     */
    private void putEntry(String path, int pathId) {
        path = KssFolder.normalizePath(path, false);
        this.pathToId.put(path, pathId);
        this.idToPath.put(pathId, path);
        if (null != path) {
            // The parent comes from java.io.File, so it is the text before the last separator, and
            // it is normalized the same way as the keys.
            String parent = new File(path).getParent();
            parent = KssFolder.normalizePath(parent, false);
            HashSet children = (HashSet) this.parentToChildPaths.get(parent);
            if (children == null) {
                children = new HashSet();
                this.parentToChildPaths.put(parent, children);
            }
            children.add(path);
        }
    }

    /**
     * Replaces all three maps with the provider's rows, read in order of the parent column.
     */
    synchronized void reload() {
        pathToId.clear();
        idToPath.clear();
        parentToChildPaths.clear();
        Cursor c = resolver.query(KssFolder.getContentUri(), null, null, null,
                "parent");
        if (null != c) {
            try {
                int col_pathId = c
                        .getColumnIndexOrThrow("fid");
                int col_owner = c
                        .getColumnIndexOrThrow("parent");
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    putEntry(c.getString(col_owner),
                            c.getInt(col_pathId));
                }
            } finally {
                c.close();
            }
        }
    }

    void removeById(int pathId) {
        removePath((String) this.idToPath.get(pathId));
    }

    /**
     * Moves an id to a new path in steps: drop the old path key, re-key the old path's child set
     * under the new path, unlink the old path from its parent (dropping a parent set that becomes
     * empty), then link the new path under its parent. Parents here come straight from
     * File.getParent and are not normalized.
     */
    synchronized void updatePath(int pathId, String path) {
        path = KssFolder.normalizePath(path, false);
        String oldPath = (String) this.idToPath.get(pathId);
        this.pathToId.put(path, pathId);
        this.idToPath.put(pathId, path);
        if (oldPath != null) {
            this.pathToId.remove(oldPath);
        }
        HashSet children = (HashSet) this.parentToChildPaths.remove(oldPath);
        if (null != children) {
            this.parentToChildPaths.put(path, children);
        }
        if (null != oldPath) {
            String parent = new File(oldPath).getParent();
            children = (HashSet) this.parentToChildPaths.get(parent);
            if (null != children) {
                children.remove(oldPath);
                if (children.isEmpty()) {
                    this.parentToChildPaths.remove(parent);
                }
            }
        }
        if (null != path) {
            String parent = new File(path).getParent();
            HashSet set2 = (HashSet) this.parentToChildPaths
                    .get(parent);
            if (set2 == null) {
                set2 = new HashSet();
                this.parentToChildPaths.put(parent, set2);
            }
            set2.add(path);
        }
    }

    /**
     * Drops only this path's own entries and its child set; descendant paths are not visited. A
     * parent left with no children loses its set.
     */
    synchronized void removePath(String path) {
        if (path != null) {
            path = KssFolder.normalizePath(path, false);
            Integer pathId = (Integer) this.pathToId.remove(path);
            if (pathId != null) {
                this.idToPath.remove(pathId);
            }
            this.parentToChildPaths.remove(path);
            if (null != path) {
                String parent = new File(path).getParent();
                HashSet children = (HashSet) this.parentToChildPaths.get(parent);
                if (children != null) {
                    children.remove(path);
                    if (children.isEmpty()) {
                        this.parentToChildPaths.remove(parent);
                    }
                }
            }

        }
    }

    synchronized void put(String path, int pathId) {
        putEntry(path, pathId);
    }

    /**
     * The arrays pair up by index and must be non-null and equal in length. Pairs with an id of 0
     * or less, or a null path, are skipped without error.
     */
    synchronized void putAll(String[] paths, int[] pathIds) {
        if ((paths == null) || (pathIds == null)
                || (paths.length != pathIds.length)) {
            throw new IllegalArgumentException(
                    "paths & ids should be not null & same size.");
        }
        for (int i = 0, n = paths.length; i < n; i++) {
            if ((pathIds[i] > 0) && (paths[i] != null)) {
                putEntry(paths[i], pathIds[i]);
            }
        }
    }

    /**
     * Example: the tree holds a, a/b and a/c, and path is "a" with depths 0..1. The walk collects
     * three ids. keepTree "a/b" then keeps only a/b's id, while excludeTree "a/b" would instead
     * leave a's and a/c's ids. Both subtree walks go at most 127 levels down.
     */
    synchronized Integer[] queryIds(String path, int depthFrom, int depthTo,
            String keepTree, String excludeTree) {
        if ((depthFrom < 0) || (depthFrom > depthTo)) {
            throw new IllegalArgumentException("Wrong arg: depthFrom="
                    + depthFrom + " depthTo=" + depthTo);
        }
        path = KssFolder.normalizePath(path, false);
        HashSet pathIds = new HashSet();
        collectIds(path, depthFrom, depthTo, pathIds);
        // Drops any null collected from the map, so the returned array holds only real ids.
        pathIds.remove(null);
        if (!(TextUtils.isEmpty(keepTree) || pathIds.isEmpty())) {
            HashSet tmpIds = new HashSet();
            collectIds(KssFolder.normalizePath(keepTree, false), 0, 0x7f, tmpIds);
            HashSet removes = new HashSet();
            for (Iterator it = pathIds.iterator(); it.hasNext();) {
                Object id = it.next();
                if (!tmpIds.contains(id)) {
                    removes.add(id);
                }
            }
            pathIds.removeAll(removes);
        }
        if (!(TextUtils.isEmpty(excludeTree) || pathIds.isEmpty())) {
            HashSet tmpIds = new HashSet();
            collectIds(KssFolder.normalizePath(excludeTree, false), 0, 0x7f, tmpIds);
            pathIds.removeAll(tmpIds);
        }
        return (Integer[]) pathIds.toArray(new Integer[pathIds.size()]);
    }

    /**
     * Uses the same depth rules as queryIds, without the keep or exclude filters.
     */
    synchronized String[] queryPaths(String path, int depthFrom, int depthTo) {
        if ((depthFrom < 0) || (depthFrom > depthTo)) {
            throw new IllegalArgumentException("Wrong arg: depthFrom="
                    + depthFrom + " depthTo=" + depthTo);
        }
        path = KssFolder.normalizePath(path, false);
        HashSet paths = new HashSet();
        collectPaths(path, depthFrom, depthTo, paths);
        return (String[]) paths.toArray(new String[paths.size()]);
    }

    synchronized Integer getId(String path) {
        path = KssFolder.normalizePath(path, false);
        return (Integer) pathToId.get(path);
    }

    synchronized String getPath(int pathId) {
        return (String) idToPath.get(pathId);
    }

    /**
     * A missing id, or one of 0 or less, inserts a new folders row and parses the id from the
     * returned URI. A null URI yields -1.
     */
    int getOrInsertId(String path) {
        path = KssFolder.normalizePath(path, false);
        Integer pathId = getId(path);
        if ((pathId == null) || (pathId <= 0)) {
            ContentValues values = new ContentValues();
            values.put("parent", path);
            Uri uri = resolver.insert(KssFolder.getContentUri(), values);
            pathId = (uri == null) ? -1 : (int) ContentUris.parseId(uri);
        }
        return pathId;
    }

    synchronized boolean containsPath(String path) {
        path = KssFolder.normalizePath(path, false);
        return pathToId.containsKey(path);
    }
}
