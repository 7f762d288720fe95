/*
 * Holds one row of the entities table, a file or a folder, as a typed column map on top of
 * AbsData. A static block fixes the column sets, including one count column and one preview column
 * for each category from FileTypeRegistry. A row is filled from a cursor, from constructor
 * arguments, from server FileMetadata or from a local path. For files, each non-cursor fill
 * derives the extension column and sets a category's count to 1 when the size reaches that
 * category's limit. Folders instead keep a slash-delimited extension set, changed by addExtensions
 * and removeExtensions, plus totals from setFolderStats and setTypeStats, which need TYPE already
 * set.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.ITable;
import com.sybedor.client.model.FileMetadata;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class KssEntity extends AbsData {
    public static final String FILE_ID = "file_id";
    public static final String FOLDER_ID = "folder_id";
    public static final String NAME = "name";
    public static final String SHA1 = "sha1";
    public static final String REV = "rev";
    public static final String TYPE = "type";
    public static final String SIZE = "size";
    public static final String CREATE_TIME = "create_time";
    public static final String MODIFY_TIME = "modify_time";
    public static final String EXTRA = "extra";
    public static final String EXT = "extension";
    public static final String FILE_COUNT = "file_count";
    public static final String SHARE_STATE = "share_state";
    

    static final ITable table;
    private static Uri sContentUri = null;
    /**
     * Built on the first call and cached in sContentUri for later calls.
     */
    static Uri getEntryUri(){
        if(sContentUri == null){
            sContentUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(), "entry");
        }
        return sContentUri;
    }
    @Override
    protected Uri getBaseUri() {
        return getEntryUri();
    }

    /**
     * Values stored in the TYPE column; the constructors store any type other than the folder
     * value as TYPE_FILE.
     */
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_FILE = 1;

    /**
     * The three arrays below share one index, the category id from FileTypeRegistry:
     * TYPE_COUNT_COLUMNS[id] names the count column, TYPE_SIZE_LIMIT[id] is the minimum size for a
     * file to count, and TYPE_PREVIEW_COLUMNS[id] names the preview column.
     */
    protected static final FileTypeRegistry TYPE_DEFINE;
    protected static final String[] TYPE_COUNT_COLUMNS;
    protected static final int[] TYPE_SIZE_LIMIT;
    protected static final String[] TYPE_PREVIEW_COLUMNS;
    // 每类文件支持预览的文件数量
    public static final int PREW_NUM = 1;
    public static final int MAX_DEPTH = 127;

    /**
     * These sets are passed to AbsData to type each column; COLUMNS_BOOL stays empty.
     */
    private static final HashSet COLUMNS_INT;
    private static final HashSet COLUMNS_LONG;
    private static final HashSet COLUMNS_STR;
    private static final HashSet COLUMNS_BOOL;
    static {
        TYPE_DEFINE = FileTypeRegistry.getInstance();
        TYPE_COUNT_COLUMNS = TYPE_DEFINE.getTypeNames();
        TYPE_SIZE_LIMIT = TYPE_DEFINE.getTypeSizeLimits();
        TYPE_PREVIEW_COLUMNS = TYPE_DEFINE.getTypePrefixes();
        
        COLUMNS_INT = new HashSet();
        COLUMNS_LONG = new HashSet();
        COLUMNS_STR = new HashSet();
        COLUMNS_BOOL = new HashSet();
        
        COLUMNS_INT.add("_id");
        COLUMNS_INT.add("_count");

        COLUMNS_STR.add(FILE_ID);
        COLUMNS_INT.add(FOLDER_ID);
        COLUMNS_STR.add(NAME);
        COLUMNS_STR.add(SHA1);
        COLUMNS_STR.add(REV);
        COLUMNS_INT.add(TYPE);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(CREATE_TIME);
        COLUMNS_LONG.add(MODIFY_TIME);
        COLUMNS_STR.add(EXT);
        COLUMNS_INT.add(FILE_COUNT);
        COLUMNS_INT.add("cache_id");
        COLUMNS_INT.add(SHARE_STATE);

        COLUMNS_STR.add(EXTRA);
        // Category count columns are ints and preview columns are strings, so the full column list
        // depends on the registry when the class loads.
        for (String col : TYPE_COUNT_COLUMNS)
            COLUMNS_INT.add(col);

        for (String col : TYPE_PREVIEW_COLUMNS)
            COLUMNS_STR.add(col);
        
        table = new EntityTableCreator("entities");
    }

    protected KssEntity(Cursor cursor) {
        super(cursor, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Joins tokens as "/a/b/", lowercased and with inner slashes removed, in HashSet order; e.g.
     * {"JPG","x/y"} gives "/jpg/xy/" or "/xy/jpg/". A null or empty set gives "", but a set
     * holding only "" gives null.
     */
    static String joinExtensions(HashSet exts) {
        if (exts == null || exts.size() <= 0)
            return "";

        // This removes "" from the caller's set, not from a copy.
        exts.remove("");
        if (exts.size() <= 0)
            return null;
        StringBuilder passbook = new StringBuilder();
        passbook.append("/");
        for (Iterator iterator = exts.iterator(); iterator.hasNext();) {
            String ext = (String) iterator.next();
            passbook.append(ext.replaceAll("/", "").toLowerCase()).append("/");
        }

        return passbook.toString();
    }

    /**
     * For a file, EXT gets the "/ext/" form and each category tied to the bare extension gets
     * count 1 if size is at or above its limit, else 0; other categories stay unset. E.g. "a.JPG",
     * size 500, limit 100 gives EXT "/jpg/" and count 1.
     */
    protected KssEntity(int parent, String fileid, String name, int type,
            String sha1, long size, Long createTime, Long modifyTime,
            String rev, int share) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setInt(FOLDER_ID, parent);
        setString(FILE_ID, fileid);
        setString(NAME, name);
        setInt(TYPE, type == KssFile.TYPE_FOLDER ? TYPE_FOLDER : TYPE_FILE);
        setString(SHA1, sha1);
        setLong(SIZE, size);

        // A null time leaves the column unset rather than writing zero.
        if (createTime != null)
            setLong(CREATE_TIME, createTime);
        if (modifyTime != null)
            setLong(MODIFY_TIME, modifyTime);
        setString(REV, rev);
        setInt(SHARE_STATE, share);

        if (type != KssFile.TYPE_FOLDER) {
            setString(EXT, extractExtension(name, true));
            String ext = extractExtension(name, false);
            int[] preType_ = TYPE_DEFINE.getIdsForExtension(ext);

            for (int prt : preType_) {
                if (size >= TYPE_SIZE_LIMIT[prt]) {
                    setInt(TYPE_COUNT_COLUMNS[prt], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[prt], 0);
                }
            }
        }
    }

    protected KssEntity(int parent, String name, String ext) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setInt(FOLDER_ID, parent);
        setString(NAME, name);
        // TYPE must be the folder value before addExtensions, which ignores non-folders.
        setInt(TYPE, TYPE_FOLDER);
        addExtensions(ext);
    }

    /**
     * Drops trailing slashes, keeps the last path segment and takes the text after its last dot.
     * E.g. "/a/Photo.JPG/" gives "jpg", or "/jpg/" when format is true; null, no dot, or a
     * trailing dot gives "".
     */
    static String extractExtension(String filename, boolean format) {
        if (filename == null)
            filename = "/";
        int len = filename.length();
        while (len > 0 && filename.charAt(len - 1) == '/') {
            --len;
        }

        filename = filename.substring(0, len);
        // Everything after the last '/' is the filename.
        int slash = filename.lastIndexOf('/');
        if (slash >= 0) {
            filename = filename.substring(slash + 1);
        }
        String ext = "";
        int idx = filename.lastIndexOf('.');
        // idx > 0 means a leading dot, as in ".profile", yields no extension.
        if (idx > 0) {
            ext = filename.substring(idx + 1);
        }

        return TextUtils.isEmpty(ext) ? "" : (format ? String.format("/%s/",
                ext).toLowerCase() : ext.toLowerCase());
    }

    /**
     * Returns the last non-empty segment, so "/a/b/" gives "b"; null or "/" gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            path = "/";
        }
        String[] nodes = path.split("/");
        String name = null;
        for (int i = nodes.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(nodes[i])) {
                name = nodes[i];
                break;
            }
        }
        return name == null ? "" : name;
    }

    protected static boolean inShare(String path) {
        path = FileProvider.collatePath(path);
        String shareroot = KssFolder.getShareRoot();
        // Appending "/" keeps a sibling such as the root name followed by more letters from
        // matching; the root itself matches through the equality test.
        return path.startsWith(shareroot + "/")
                || TextUtils.equals(path, shareroot);
    }

    /**
     * Each "/"-separated item is either a value, paired with path, or "sub=value", paired with
     * path joined to sub. E.g. path "/docs", value "a.jpg=1/2" gives ("/docs/a.jpg","1") and
     * ("/docs","2"). Null or empty value gives null.
     */
    public static Pair[] parserPreviews(String path, String value) {
        Pair[] pres = null;
        if (!TextUtils.isEmpty(value)) {
            String[] items = value.split("/");
            pres = new Pair[items.length];
            for (int i = 0; i < pres.length; i ++) {
                String item = items[i];
                int index = item.lastIndexOf("=");
                String realPath = path;
                if (index >= 0) {
                    realPath = new File(path, item.substring(0, index)).getPath();
                    item = item.substring(index + 1 );
                }
                pres[i] = Pair.create(realPath, item);
            }
        }
        return pres;
    }

    /**
     * An out-of-range type is ignored. Each id from getIdsForType gets count 0, and on folders its
     * preview is cleared too.
     */
    void resetTypeStats(int type) {
        if (type < 0 || type >= TYPE_DEFINE.getTypeCount())
            return;
        int[] prety = TYPE_DEFINE.getIdsForType(type);
        for (int prt : prety) {
            setInt(TYPE_COUNT_COLUMNS[prt], 0);
            if (getInt(TYPE) == TYPE_FOLDER) {
                setString(TYPE_PREVIEW_COLUMNS[prt], "");
            }
        }
    }

    /**
     * sha1 and rev are overwritten only when non-empty, so earlier values survive blank metadata.
     * Times are turned from milliseconds into seconds.
     */
    void setFromFileInfo(int parent, FileMetadata finfo) {
        String name = getFileName(finfo.path);
        setString(FILE_ID, finfo.fileId);
        setInt(FOLDER_ID, parent);
        setString(NAME, name);
        int type;
        if ("file".equalsIgnoreCase(finfo.type)) {
            type = TYPE_FILE;
        } else {
            type = TYPE_FOLDER;
        }
        setInt(TYPE, type);

        if (!TextUtils.isEmpty(finfo.sha1)) {
            setString(SHA1, finfo.sha1);
        }
        setLong(SIZE, finfo.size);

        if (finfo.createTime != null)
            setLong(CREATE_TIME, finfo.createTime.getTime() / 1000);

        if (finfo.modifyTime != null)
            setLong(MODIFY_TIME, finfo.modifyTime.getTime() / 1000);
        if (!TextUtils.isEmpty(finfo.rev)) {
            setString(REV, finfo.rev);
        }
        // -1 marks anything under the share root; outside it a leftover -1 becomes 0, while a
        // positive state is kept.
        if(inShare(finfo.path)){
            setInt(SHARE_STATE, -1);
        }else if(getInt(SHARE_STATE) < 0){
            setInt(SHARE_STATE, 0);
        }
        
        if (type != TYPE_FOLDER) {
            setString(EXT, extractExtension(finfo.path, true));
            String ext = extractExtension(finfo.path, false);
            int[] preType_ = TYPE_DEFINE.getIdsForExtension(ext);
            HashSet<Integer> prety = new HashSet<Integer>();
            for (int ty : preType_)
                prety.add(ty);

            // Unlike the constructor, every category is written here, so a count left from an
            // earlier extension is cleared to 0.
            int ptpc = TYPE_DEFINE.getTypeCount();
            for (int prt = 0; prt < ptpc; prt++) {
                if (prety.contains(prt) && finfo.size >= TYPE_SIZE_LIMIT[prt]) {
                    setInt(TYPE_COUNT_COLUMNS[prt], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[prt], 0);
                }
            }
        }
    }

    /**
     * preview is stored in EXTRA, the column the getPreviews methods read when the type is out of
     * range.
     */
    void setFolderStats(int count, String ext, int fcount, String preview) {
        setInt("_count", count);
        setString(EXT, ext);
        setInt(FILE_COUNT, fcount);
        setString(EXTRA, preview);
    }

    /**
     * Reads the TYPE and SIZE already on this entity, so both must be set first; the parent folder
     * id comes from KssFolder's map.
     */
    void setFromPath(ContentResolver resolver, String path) {
        path = FileProvider.collatePath(path);
        File p = new File(path);
        String name = getFileName(path);
        setString(NAME, name);

        int folderId = KssFolder.getMap(resolver).getOrInsertId(p.getParent());
        setInt(FOLDER_ID, folderId);
        if(inShare(path)){
            setInt(SHARE_STATE, -1);
        }else if(getInt(SHARE_STATE) < 0){
            setInt(SHARE_STATE, 0);
        }
        if(getInt(TYPE) != TYPE_FOLDER){
            setString(EXT, extractExtension(path, true));
            String ext = extractExtension(path, false);
            int[] preType_ = TYPE_DEFINE.getIdsForExtension(ext);
            HashSet<Integer> prety = new HashSet<Integer>();
            for (int ty : preType_)
                prety.add(ty);
            int ptpc = TYPE_DEFINE.getTypeCount();
            long size = getLong(SIZE);
            for (int prt = 0; prt < ptpc; prt++) {
                if (prety.contains(prt) && size >= TYPE_SIZE_LIMIT[prt]) {
                    setInt(TYPE_COUNT_COLUMNS[prt], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[prt], 0);
                }
            }
        }
    }

    /**
     * Applies only to folders, and only when both arrays have exactly one entry per category;
     * otherwise nothing changes.
     */
    void setTypeStats(int[] stats, String[] preview) {
        int ptpc = TYPE_DEFINE.getTypeCount();
        if (getInt(TYPE) != TYPE_FOLDER || stats == null || preview == null
                || stats.length != ptpc || preview.length != ptpc)
            return;
        for (int prt = 0; prt < ptpc; prt++) {
            setInt(TYPE_COUNT_COLUMNS[prt], stats[prt]);
            setString(TYPE_PREVIEW_COLUMNS[prt], preview[prt]);
        }
    }

    /**
     * Commas count as separators. The result is true exactly when a token in ext repeats another
     * token in ext or one already in EXT. E.g. with EXT "/jpg/png/", "png,gif" gives true and
     * "gif" gives false; empty ext gives true.
     */
    boolean hasNewExtension(String ext) {
        if (TextUtils.isEmpty(ext))
            return true;
        String extension = getString(EXT);
        if (extension == null)
            extension = "";
        ext = ext.replaceAll(",", "/");
        String[] parentext = TextUtils.split(extension, "/");
        String[] childext = TextUtils.split(ext, "/");
        HashSet<String> pexts = new HashSet<String>();
        pexts.addAll(Arrays.asList(parentext));
        pexts.remove("");
        int ptl = pexts.size();
        pexts.addAll(Arrays.asList(childext));
        return ptl + childext.length > pexts.size();
    }

    /**
     * The union is rejoined by joinExtensions, so tokens are lowercased and a set of only empty
     * tokens stores null. Counts are only raised: a category matched by the new set gets 1 when
     * its size limit is zero or less.
     */
    void addExtensions(String ext) {
        if (getInt(TYPE) != TYPE_FOLDER || TextUtils.isEmpty(ext))
            return;
        String extension = getString(EXT);
        if (extension == null)
            extension = "";
        ext = ext.replaceAll(",", "/");
        String[] parentext = TextUtils.split(extension, "/");
        String[] childext = TextUtils.split(ext, "/");
        HashSet<String> pexts = new HashSet<String>();
        pexts.addAll(Arrays.asList(parentext));
        pexts.addAll(Arrays.asList(childext));
        extension = joinExtensions(pexts);
        setString(EXT, extension);
        int[] preType_ = TYPE_DEFINE.getIdsForExtensions(extension);
        if (preType_ != null) {
            for (int prt : preType_) {
                if (getInt(TYPE_COUNT_COLUMNS[prt]) < 1
                        && TYPE_SIZE_LIMIT[prt] <= 0) {
                    setInt(TYPE_COUNT_COLUMNS[prt], 1);
                }
            }
        }
    }

    /**
     * Tokens are removed by exact match, so they must equal the stored lowercase form. Counts are
     * left as they are, and removing the last token stores null.
     */
    void removeExtensions(String ext) {
        if (getInt(TYPE) != TYPE_FOLDER || TextUtils.isEmpty(ext))
            return;
        String extension = getString(EXT);
        if (extension == null)
            extension = "";
        ext = ext == null ? "" : ext.replaceAll(",", "/");
        String[] parentext = TextUtils.split(extension, "/");
        String[] childext = TextUtils.split(ext, "/");
        HashSet<String> pexts = new HashSet<String>();
        pexts.addAll(Arrays.asList(parentext));
        pexts.removeAll(Arrays.asList(childext));
        extension = joinExtensions(pexts);
        setString(EXT, extension);
    }
    
    @Override
    public ContentValues getAllValues(boolean i, boolean m) {
        ContentValues values = super.getAllValues(i, m);
        // When i is false, file_id is left out of the values.
        if(!i) {
            values.remove(FILE_ID);
        }
        return values;
    }
}
