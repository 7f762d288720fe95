/*
 * Represents one row of the share_folders table, which maps a sharer's remote folder to a local
 * folder name, and holds static helpers for share paths. normalizePath and getLocalPath turn
 * remote paths into locations under KssFolder's share root. getShareName goes the other way,
 * reading the first level back from a local path. rebuild replaces the whole table from a
 * SharerList through the content resolver. It then reloads the ShareFolderMap that getMap creates
 * once.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.TableBuilder;

import com.sybedor.client.model.FileMetadata;
import com.sybedor.client.model.SharerInfo;
import com.sybedor.client.model.SharerList;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class KssShareFolder extends AbsData {
	public static final String TABLE_NAME = "share_folders";
	public static final String CONTENT_NAME = "share_folder";
	public static final String DATABASE = "ksssharefolder.db";
	public static final int DATABASE_VERSION = 1;
	/**
	 * Column names by type, passed to AbsData; the long and boolean sets stay empty.
	 */
	private static final HashSet COLUMNS_INT = new HashSet();
	private static final HashSet COLUMNS_STR = new HashSet();
	@SuppressWarnings("unchecked")
	private static final HashSet COLUMNS_LONG = new HashSet();
	@SuppressWarnings("unchecked")
	private static final HashSet COLUMNS_BOOL = new HashSet();

	private static Uri sContentUri = null;
	private static ShareFolderMap sMap = null;

	public static final TableBuilder BUILDER = new ShareFoldersTable(
			TABLE_NAME);

	static {
		COLUMNS_INT.add(BaseColumns._ID);

		COLUMNS_STR.add("rpath");
		COLUMNS_STR.add("lpath");
		COLUMNS_STR.add("s_user_code");
	}

	public KssShareFolder(Cursor cursor) {
		super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}

	static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(),
					CONTENT_NAME);
		}
		return sContentUri;
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

	static String normalizePath(String path) {
		// This repeats until no double slash remains, since one pass turns three slashes into two:
		// '|a///b/' becomes '|a//b/' and then '|a/b/', and the trailing slash is then dropped to
		// give '|a/b'.
		while (path.contains("//")) {
			path = path.replaceAll("//", "/");
		}
		// The result begins at the first '|', which is kept. A path without one makes indexOf
		// return -1 and substring throw.
		int begin = path.indexOf('|');
		int end = path.endsWith("/") ? path.length() - 1 : path.length();
		return path.substring(begin, end);
	}

	static String getLocalPath(String shareFolder, String firstLevel,
			String path) {
		// One-element holder for the relative part.
		String[] result = new String[1];
		String shareRoot = KssFolder.getShareRoot();
		// With no share folder, the share root itself is returned. With no path, the folder under
		// the root is returned. With a path but no firstLevel, the root is returned unchanged.
		if (TextUtils.isEmpty(shareFolder)) {
			return shareRoot;
		}
		if (TextUtils.isEmpty(path)) {
			shareRoot = new File(shareRoot, shareFolder).getPath();
		} else if (!TextUtils.isEmpty(firstLevel)) {
			path = normalizePath(path);
			// Only the last segment of firstLevel is kept before the rest of the path: firstLevel
			// '|a/b' and path '|a/b/c' give 'b/c', so the result is root/shareFolder/b/c. The File
			// round-trip tidies separators in the formatted string.
			if (path.startsWith(firstLevel)) {
				int idx = firstLevel.lastIndexOf("/");
				String base = firstLevel.substring(idx + 1);
				result[0] = base + path.substring(firstLevel.length());
				shareRoot = String.format("%s/%s/%s", shareRoot, shareFolder,
						result[0]);
				shareRoot = new File(shareRoot).getPath();
			} else {
				throw new RuntimeException("path not start with shareFolder");
			}
		}
		return shareRoot;
	}

	static String getShareName(String localPath) {
		String shareRoot = KssFolder.getShareRoot() + "/";
		// Because a slash is added to the root, a path equal to the root, or a sibling that shares
		// its prefix, is rejected.
		if (!localPath.startsWith(shareRoot)) {
			throw new IllegalArgumentException(
					"path is not in share root. path=" + localPath);
		}
		int begin = shareRoot.length();
		// Returns the first segment after the root, or the rest of the path when no slash follows:
		// root/u1/docs gives 'u1'.
		int end = localPath.indexOf('/', begin);
		if (end < 0) {
			end = localPath.length();
		}
		return localPath.substring(begin, end);
	}

	public static synchronized ShareFolderMap getMap(ContentResolver contentResolver) {
		if (sMap == null) {
			sMap = ShareFolderMap.create(contentResolver);
		}
		return sMap;
	}

	public static void rebuild(ContentResolver contentResolver,
			SharerList sharerList) {
		// A null list leaves the table and map untouched, while a list with no sharers or folders
		// empties the table.
		if (sharerList == null) {
			return;
		}
		LinkedList dataList = new LinkedList();
		List<SharerInfo> sharers = sharerList.sharers;
		if (sharers != null) {
			for (SharerInfo user : sharers) {
				String userCode = String.valueOf(user.userId);
				List<FileMetadata> folders = user.files;
				if (folders != null) {
					for (FileMetadata folder : folders) {
						// lpath is the last name of the normalized remote path, and s_user_code is
						// the sharer id as text.
						String remote = normalizePath(folder.path);
						String local = new File(remote).getName();

						ContentValues values = new ContentValues();
						values.put("s_user_code", userCode);

						values.put("rpath", remote);
						values.put("lpath", local);
						dataList.add(values);
					}
				}
			}
		}
		Uri contentUri = getContentUri();

		// All rows are deleted first, then the new rows go in with one bulk insert, and the shared
		// map reloads from the result.
		contentResolver.delete(contentUri, null, null);
		if (!dataList.isEmpty()) {
			contentResolver.bulkInsert(contentUri,
					(ContentValues[]) dataList.toArray(new ContentValues[dataList.size()]));
		}
		getMap(contentResolver).reload();
	}
}
