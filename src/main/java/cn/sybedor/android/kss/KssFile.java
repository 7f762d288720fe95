/*
 * Adds a full path to the entity row. The path is computed in queries by joining entities to
 * folders and concatenating the parent and the name. Static members give the projections and
 * provider URIs. The constructors resolve the parent folder id when the entity is built. Virtual
 * paths under the share root are mapped to the real shared-folder path. mPath is kept in step with
 * the base fill methods, and the instance methods read folder previews and times in milliseconds.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.sybedor.client.model.FileMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class KssFile extends KssEntity {
    public static final String PARENT = "parent";
    public static final String PATH = "path";
    
    public static final String CONTENT_NAME = "file";

    /**
     * A left outer join keeps an entity whose folder_id has no folders row; its parent is then
     * null.
     */
    static final String JOIN_CLAUSE = String.format("%s LEFT OUTER JOIN %s ON %s.%s = %s.%s",
            "entities", "folders", "entities", KssEntity.FOLDER_ID,
            "folders", "fid");
    /**
     * ifnull turns a null parent into "", so name "a" alone gives "/a", while parent "/docs" and
     * name "x" give "/docs/x".
     */
    static final String PATH_COLUMN = String.format("(ifnull(%s,'')||'/'||%s) AS %s",
            PARENT, KssEntity.NAME, PATH);
    /**
     * Each projection extends the one before it: base, then counts, previews and metadata, then
     * ids.
     */
    static final String[] COLUMNS_BASE;
    static final String[] COLUMNS_EXTENDED;
    static final String[] COLUMNS_FULL;
    static {
        ArrayList<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add(PATH_COLUMN);
        columns.add(KssEntity.NAME);
        columns.add(PARENT);
        columns.add(KssEntity.TYPE);
        columns.add(KssEntity.SIZE);
        columns.add(KssEntity.CREATE_TIME);
        columns.add(KssEntity.MODIFY_TIME);
        COLUMNS_BASE = columns.toArray(new String[columns.size()]);
        
        columns.add("_count");
        columns.add(KssEntity.FILE_COUNT);
        columns.addAll(Arrays.asList(TYPE_COUNT_COLUMNS));
        columns.addAll(Arrays.asList(TYPE_PREVIEW_COLUMNS));
        columns.add(KssEntity.REV);
        columns.add(KssEntity.SHA1);
        columns.add(KssEntity.EXTRA);
        columns.add(KssEntity.EXT);
        columns.add(KssEntity.SHARE_STATE);
        COLUMNS_EXTENDED = columns.toArray(new String[columns.size()]);
        columns.add(KssEntity.FILE_ID);
        columns.add(KssEntity.FOLDER_ID);
        columns.add("cache_id");
        COLUMNS_FULL = columns.toArray(new String[columns.size()]);
    }
    /**
     * Null gives the extended projection; otherwise a new array in which "path" becomes the
     * computed expression and other names pass through.
     */
    static String[] mapColumns(String[] cols){
        if(cols == null){
            return COLUMNS_EXTENDED;
        }
        int len = cols.length;
        String[] newCols = new String[len];
        for(int i = 0; i < len; i ++){
            String col = cols[i];
            if(PATH.equals(col)){
                newCols[i] = PATH_COLUMN;
            }else{
                newCols[i] = col;
            }
        }
        return newCols;
    }

    private static Uri sContentUri = null;
    private static Uri sPathUri = null;
    private static Uri sVFileUri = null;
    
    static Uri getPathUri(){
        if(sPathUri == null){
            sPathUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(), "path");
        }
        return sPathUri;
    }
    static Uri getVFileUri(){
        if(sVFileUri == null){
            sVFileUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(), "v_file");
        }
        return sVFileUri;
    }
    /**
     * cid is appended only if positive, and folder only after cid; e.g. (3,7) gives
     * ".../v_file/3/7" and (null,7) gives ".../v_file".
     */
    static Uri buildVFileUri(Long cid, Long folder){
        Uri.Builder builder = getVFileUri().buildUpon();
        if(cid != null && cid > 0){
            builder = ContentUris.appendId(builder, cid);
            if(folder != null && folder > 0){
                builder = ContentUris.appendId(builder, folder);
            }
        }
        return builder.build();
    }
    public static Uri getContentUri(){
        if(sContentUri == null){
            sContentUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(), CONTENT_NAME);
        }
        return sContentUri;
    }


    private String mPath;
    
    /**
     * Times arrive in milliseconds and are stored in seconds; the share state starts at -1 for
     * paths under the share root.
     */
    KssFile(ContentResolver resolver, String path,
            int type, String sha1, long size, Long createTime, Long modifyTime, String rev){
        super(getFolderIdFromPath(resolver, path), null,
                getFileName(path), type == TYPE_FILE ? KssFile.TYPE_FILE : KssFile.TYPE_FOLDER, sha1,
                size, createTime == null ? null : (createTime / 1000),
                        modifyTime == null ? null : (modifyTime / 1000), rev, inShare(path) ? -1 : 0);
        mPath = FileProvider.collatePath(path);
    }


    KssFile(ContentResolver resolver, String path, String ext) {
        super(getFolderIdFromPath(resolver, path), getFileName(path), ext);
        mPath = FileProvider.collatePath(path);
    }

    KssFile(ContentResolver resolver, FileMetadata finfo) {
        super(getFolderIdFromPath(resolver, finfo.path), finfo.fileId,
                getFileName(finfo.path),
                "file".equalsIgnoreCase(finfo.type) ?
                        KssFile.TYPE_FILE : KssFile.TYPE_FOLDER,
                finfo.sha1,
                finfo.size,
                finfo.createTime == null ? null : (finfo.createTime.getTime() / 1000),
                finfo.modifyTime == null ? null : (finfo.modifyTime.getTime() / 1000),
                finfo.rev, inShare(finfo.path) ? -1 : 0);
        mPath = FileProvider.collatePath(finfo.path);
    }
    
    /**
     * The cursor must include the path column, or getColumnIndexOrThrow throws; mapColumns puts
     * the computed path in a projection.
     */
    public KssFile(Cursor c) {
        super(c);
        int index = c.getColumnIndexOrThrow(PATH);
        mPath = c.getString(index);
    }
    
    // Maps a path below a share user's folder to the path of the shared folder it refers to.
    static String getSharePath(ContentResolver resolver, String id, String shareName, String path){
        // The path must start with the share root plus id and have at least four "/" segments. The
        // fourth is looked up by shareName as a shared folder, and any rest is appended to its
        // path. Each failure throws IllegalArgumentException.
        path = FileProvider.collatePath(path);
        String prespath = KssFolder.getShareRoot() + "/" + id;
        String[] nodes = path.split("/", 5);
        if (!path.startsWith(prespath) || nodes.length < 4){
            throw new IllegalArgumentException(
                    "path is not in share user folder. path=" + path);
        }
        String folderName = nodes[3];
        String parent = KssShareFolder.getMap(resolver).lookup(shareName, folderName);
        if(TextUtils.isEmpty(parent)){
            throw new IllegalArgumentException(
                    "Not found share folder for " + folderName);
        }
        parent = nodes.length > 4 ? String.format("%s/%s", parent, nodes[4]) : parent;
        return parent;
    }
    /**
     * A path outside the share root comes back collated; paths of depth two or less under it, or
     * with an unknown share name, give null.
     */
    static String resolveSharePath(ContentResolver resolver, String v_path){
        v_path = FileProvider.collatePath(v_path);
        if(v_path.startsWith(KssFolder.getShareRoot())){
            if(getDepth(v_path) <= 2){
                return null;
            }
            String[] nodes = v_path.split("/", 4);
            String shareName = nodes[2];
            KssShareUserCache cache = KssShareUser.getMap(resolver);
            int shareId = cache.getIdByName(shareName);
            if(shareId <= 0){
                return null;
            }
            // The share name goes in as id and the user's s_user_id as shareName.
            v_path = getSharePath(resolver, shareName, cache.getUser(shareId).getString("s_user_id"), v_path);
        }
        return v_path;
    }
    
    public static int getDepth(String path){
        // Counts segments after the first "/", ignoring trailing ones: "/a/b" gives 2, "/a/b/"
        // gives 2, "/" and null give 0.
        return path != null ? Math.max(0, path.split("/").length - 1) : 0;
    }

    private static int getFolderIdFromPath(ContentResolver resolver,
            String path) {
        // java.io.File gives the parent, e.g. "/docs/a.txt" gives "/docs".
        File p = new File(path);
        int folderId = KssFolder.getMap(resolver).getOrInsertId(p.getParent());
        return folderId;
    }
    
    /**
     * Only folder rows have previews. An out-of-range type reads EXTRA, otherwise that category's
     * preview column; the cursor needs the type and path columns.
     */
    public static Pair[] getPreviews(Cursor c, int type) {
        if(c == null || c.getInt(c.getColumnIndexOrThrow(
                TYPE)) != TYPE_FOLDER){
            return null;
        }
        String colName;
        if(type < 0 || type >= TYPE_DEFINE.getTypeCount()){
            colName = EXTRA;
        }else{
            colName = TYPE_PREVIEW_COLUMNS[type];
        }
        String value = c.getString(c.getColumnIndexOrThrow(colName));
        String path = c.getString(c.getColumnIndexOrThrow(PATH));
        return parserPreviews(path, value);
    }

    @Override
    void setFromFileInfo(int parent, FileMetadata finfo) {
        mPath = FileProvider.collatePath(finfo.path);
        super.setFromFileInfo(parent, finfo);
    }

    /**
     * Delegates to the override, so mPath is updated along with the base columns.
     */
    void setFromFileInfo(ContentResolver resolver, FileMetadata finfo) {
        int folderId = getFolderIdFromPath(resolver, finfo.path);
        setFromFileInfo(folderId, finfo);
    }

    @Override
    void setFromPath(ContentResolver resolver, String path){
        // mPath keeps the path as passed; the base method collates its own copy.
        mPath = path;
        super.setFromPath(resolver, path);
    }

    public String getParent() {
        return new File(mPath).getParent();
    }
    public String getPath() {
        return mPath;
    }

    public Pair[] getPreviews(int type) {
        if(getInt(TYPE) == TYPE_FOLDER){
            String colName;
            if(type < 0 || type >= TYPE_DEFINE.getTypeCount()){
                colName = EXTRA;
            }else{
                colName = TYPE_PREVIEW_COLUMNS[type];
            }
            String value = getString(colName);
            return parserPreviews(mPath, value);
        }
        return null;
    }
    /**
     * Converts stored seconds back to milliseconds, e.g. 1700 gives 1700000; zero or negative is
     * returned unchanged.
     */
    public long getTime(String key){
        long result = getLong(key);
        if(result > 0){
            result *= 1000;
        }
        return result;
    }
}
