/*
 * Describes one query over stored files as a content URI: the URI path is the folder path and its
 * query parameters give the depth range, entry type, filters, notify and refresh modes, limit and
 * share part. The Uri constructor parses and clamps those parameters, and the static builders
 * encode them. setQuery then turns a parsed query plus the caller's projection and selection into
 * the final projection, selection and arguments. It first adds filter clauses, then folder-scope
 * clauses, using the folder PathIdMap to turn the path and depth range into folder ids.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KssFileQuery {
	private final static FileTypeRegistry typeRegistry = FileTypeRegistry.getInstance();
	final static KssFileQuery defaultQuery;
	static {
		defaultQuery = new KssFileQuery();
	}

	public final String path;
	/**
	 * depth is the absolute depth of path; depthFrom and depthTo are the requested range, where 0
	 * is the path entry itself.
	 */
	public final int depth, depthFrom, depthTo;
	public final QueryType type;
	public final int filterType;
	public final String filterExt;
	/**
	 * queryLevel 0, 1 or 2 picks the base, extended or full column set when no projection is
	 * given.
	 */
	public final int filterSize, queryLevel;
	public final NotifyMode notifyByUriMode;
	public final NotifyMode refreshMode;
	public final boolean notify;
	public final int limit;
	/**
	 * partSelection 1 keeps share_state >= 0, 2 keeps share_state < 0, and 3 adds no share filter.
	 */
	public final int partSelection;
	public final Uri uri;

	/**
	 * These stay null until setQuery fills them.
	 */
	private String[] projection;
	private String selection;
	private String[] selectionArgs;

	private KssFileQuery() {
		path = "/";
		depth = KssFile.getDepth(path);
		depthFrom = 0;
		depthTo = 1;
		type = QueryType.ALL;
		filterType = -1;
		filterExt = null;
		filterSize = -1;
		queryLevel = 1;
		notifyByUriMode = NotifyMode.AUTO;
		refreshMode = NotifyMode.AUTO;
		notify = false;
		limit = -1;
		partSelection = 3;
		uri = buildQueryUri(path, depthFrom, depthTo
				, type, partSelection, filterType, filterExt, filterSize
				, queryLevel, notifyByUriMode, refreshMode, notify
		        , queryLevel, null);
	}
	
	public KssFileQuery(Uri uri) {
		this.uri = uri;
		path = uriToPath(uri);
		depth = KssFile.getDepth(path);
		// A negative depth_from becomes 0. depth_to is raised to at least depthFrom, so
		// from=2,to=1 gives 2..2, and a missing depth_to gives from..from.
		depthFrom = Math.max(0, UriUtils.getIntParameter(uri, "depth_from", 0));
		depthTo = Math.max(depthFrom, UriUtils.getIntParameter(uri, "depth_to", 0));
		String sType = uri.getQueryParameter("type");
		// The type is matched upper-cased; a value that is not a QueryType name makes valueOf
		// throw IllegalArgumentException.
		type = sType == null ? QueryType.ALL : QueryType.valueOf(sType.toUpperCase());
		int t = UriUtils.getIntParameter(uri, "filter_type", -1);
		// A filter_type at or past the registry's type count becomes -1. Negative values pass
		// through, but buildSelection only uses values >= 0.
		filterType = t >= typeRegistry.getTypeCount() ? -1 : t;
		filterExt = uri.getQueryParameter("filter_ext");
		filterSize = UriUtils.getIntParameter(uri, "filter_size", -1);
		// ql is clamped to 0..2 with default 1, so ql=5 becomes 2.
		queryLevel = Math.max(0, Math.min(2
				, UriUtils.getIntParameter(uri, "ql", 1)));
		notifyByUriMode = NotifyMode.parse(uri.getQueryParameter("notifyByUri"));
		refreshMode = NotifyMode.parse(uri.getQueryParameter("refresh"));
		// Only the literal "1" turns notify on.
		notify = "1".equals(uri.getQueryParameter("notify"));
		limit = UriUtils.getIntParameter(uri, "limit", -1);
		// part_selection is clamped to 1..3 and defaults to 1 here, while the private default
		// query uses 3.
		partSelection = Math.max(1, Math.min(3
				, UriUtils.getIntParameter(uri, "part_selection", 1))
		);
	}
	
	@SuppressWarnings("deprecation")
	private static Uri pathToUri(String path) {
		path = FileProvider.collatePath(path);
		// Passing "/" as allowed to Uri.encode escapes each segment but keeps the separators, so
		// the path structure stays in the URI.
		return Uri.withAppendedPath(KssFile.getPathUri(), Uri.encode(path, "/"));
	}
	
	@SuppressWarnings("deprecation")
	static Uri buildQueryUri(String path, int from, int to, QueryType type
			, int partSelection, int filterType, String filterExt, int filterSize
			, int queryLevel, NotifyMode notifyByUriMode, NotifyMode refreshMode
			, boolean notify, int limit, ContentValues extra) {
		// Each parameter is written only when it is in range. An omitted one parses back to the
		// constructor's default, so a negative from reads back as 0. depth_to is written as
		// max(from, to).
		Uri.Builder builder = pathToUri(path).buildUpon();
		if (from >= 0) {
			builder.appendQueryParameter("depth_from", String.valueOf(from));
		}
		if (to >= 0) {
			builder.appendQueryParameter("depth_to", String.valueOf(Math.max(from, to)));
		}
		
		if (type != null) {
			builder.appendQueryParameter("type", type.toString());
		}
		
		if (partSelection >= 1 && partSelection <= 3) {
			builder.appendQueryParameter("part_selection"
					, String.valueOf(partSelection));
		}
		
		// A non-empty filterExt wins and filterType is then not written, so only one of the two
		// reaches the URI.
		if (!TextUtils.isEmpty(filterExt)) {
			builder.appendQueryParameter("filter_ext", filterExt.toLowerCase());
		} else if (filterType >= 0) {
			builder.appendQueryParameter("filter_type", String.valueOf(filterType));
		}
		
		if (filterSize > 0) {
			builder.appendQueryParameter("filter_size", String.valueOf(filterSize));
		}
		
		if (queryLevel >= 0 && queryLevel <= 2) {
			builder.appendQueryParameter("ql"
					, String.valueOf(queryLevel));
		}
		
		if (notifyByUriMode != null) {
			builder.appendQueryParameter("notifyByUri", notifyByUriMode.toString());
		}
		
		if (refreshMode != null) {
			builder.appendQueryParameter("refresh", refreshMode.toString());
		}
		
		// notify is written only when true, as "1", which the constructor reads back as true.
		if (notify) {
			builder.appendQueryParameter("notify", String.valueOf(notify ? 1 : 0));
		}
		
		if (limit > 0) {
			builder.appendQueryParameter("limit", String.valueOf(limit));
		}
		
		// Each extra value is appended as String.valueOf, so a null value becomes the text "null".
		if (extra != null && extra.size() > 0) {
			Set<Map.Entry<String, Object>> datas = extra.valueSet();
			for (Map.Entry<String, Object> data : datas) {
				builder.appendQueryParameter(data.getKey(), String.valueOf(data.getValue()));
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Uses the full column level, refresh NOT_DO and no type, extension or size filter.
	 */
	static Uri buildQueryUriWithMode(String path, int from, int to, QueryType type
			, int partSelection, NotifyMode notifyByUriMode) {
		return buildQueryUri(path, from, to, type
				, partSelection, -1, null, -1
				, 2, notifyByUriMode, NotifyMode.NOT_DO, false, -1, null);
	}

	public static Uri buildUri(String path, int from, int to, QueryType type
			, int filterType, String filterExt
			, NotifyMode notifyByUriMode, boolean notify) {
		return buildUriWithValues(path, from, to, type, filterType, filterExt, notifyByUriMode, notify, -1, null);
	}
	
	public static Uri buildUriWithValues(String path, int from, int to, QueryType type
			, int filterType, String filterExt
			, NotifyMode notifyByUriMode, boolean notify, int limit, ContentValues values) {
		// The mode argument fills both the notifyByUri and the refresh slot. ql is left out and
		// parses back as 1.
		return buildQueryUri(path, from, to, type
				, 1, filterType, filterExt, -1
				, -1, notifyByUriMode, notifyByUriMode, notify, limit, values);
	}

	@SuppressWarnings("deprecation")
	public static String uriToPath(Uri uri) {
		// Drops a leading "/path" prefix. For example "/path/a/b" becomes "/a/b", and "/path"
		// alone becomes "", which the next step turns into "/".
		String path = FileProvider.collatePath(uri.getPath());
		if (path.startsWith("/path")) {
			path = path.substring("path".length() + 1);
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}

	/**
	 * Adds clauses that limit rows to the folders covered by path and the depth range. dataOnly
	 * widens the upper depth to 127. Root queries skip the folder clause, and the share-part
	 * clause is added in every case.
	 */
	private void updateSelection(ContentResolver resolver, boolean dataOnly) {
		String selSub = null;
		String[] selSubArgs = null;
		PathIdMap map = KssFolder.getMap(resolver);
		int to = dataOnly ? 127 : depthTo;
		if (!isRootQuery(path, depthFrom, to, partSelection)) {
			File parent = new File(path);
			String parentPath = parent.getParent();
			Integer[] children;
			// The map is asked for ids over the depth range shifted down by one, so depths 1..2
			// ask for 0..1. For to 0 there are no child folders.
			if (to <= 0) {
				children = new Integer[0];
			} else {
				children = map.queryIds(path, Math.max(depthFrom - 1, 0)
						, to - 1, null, null);
			}
			// The parent folder id and the path's last name let the path's own entry match as
			// folder_id = parent AND name = last name.
			Integer[] ids = map.queryIds(parentPath, 0, 0, null, null);
			// If there is no parent id, or if depthFrom > 0 with no child folders, the selection
			// becomes _id = -1.
			if (ids.length <= 0 
					|| !(children.length > 0 || depthFrom <= 0 || to <= 0)) {
				selSub = SqlUtils.columnEquals("_id");
				selSubArgs = new String[] {String.valueOf(-1)};
			} else if ((depthFrom | to) == 0) {
				selSub = DatabaseUtils.concatenateWhere(SqlUtils.columnEquals("folder_id")
						, SqlUtils.columnEquals("name"));
				selSubArgs = new String[] {String.valueOf(ids[0]), parent.getName()};
			} else if (depthFrom == 0) {
				if (children.length <= 0) {
					selSub = DatabaseUtils.concatenateWhere(SqlUtils.columnEquals("folder_id")
							, SqlUtils.columnEquals("name"));
					selSubArgs = new String[] {String.valueOf(ids[0]), parent.getName()};
				} else {
					// The folder ids are written inline into the IN list, so only the two
					// folder_id/name arguments are bound. The entry itself is ORed in because
					// depth 0 is in range.
					StringBuilder idSplit = new StringBuilder();
					for (Integer id : children) {
						idSplit.append(id).append(", ");
					}
					String sRange = "%s IN ( %s )";
					selSub = SqlUtils.format(sRange
							, new String[] {"folder_id"
								, idSplit.substring(0, idSplit.length() - 2)});
					selSub = SqlUtils.or(selSub, DatabaseUtils.concatenateWhere(SqlUtils.columnEquals("folder_id")
							, SqlUtils.columnEquals("name")));
					selSubArgs = new String[] {String.valueOf(ids[0]), parent.getName()};
				}
			} else {
				// At this point children is non-empty, since depthTo >= depthFrom > 0 and the
				// empty case is handled above, so there is a trailing ", " to cut.
				StringBuilder idSplit = new StringBuilder();
				for (Integer id : children) {
					idSplit.append(id).append(", ");
				}
				String sRange = "%s IN ( %s )";
				selSub = SqlUtils.format(sRange
						, new String[] {"folder_id"
							, idSplit.substring(0, idSplit.length() - 2)});
			}
		}
		
		if (partSelection == 1) {
			selSub = DatabaseUtils.concatenateWhere(selSub, SqlUtils.format("%s>=?"
					, new String[] {"share_state"}));
			selSubArgs = SqlUtils.concatArgs(selSubArgs, new String[] {String.valueOf(0)});
		} else if (partSelection == 2) {
			selSub = DatabaseUtils.concatenateWhere(selSub, SqlUtils.format("%s<?"
					, new String[] {"share_state"}));
			selSubArgs = SqlUtils.concatArgs(selSubArgs, new String[] {String.valueOf(0)});
		}

		// The folder-scope clause goes in front of the existing selection, and its arguments are
		// likewise put in front, so placeholders and arguments stay in the same order.
		selection = DatabaseUtils.concatenateWhere(selSub, selection);
		selectionArgs = SqlUtils.concatArgs(selSubArgs, selectionArgs);
	}
	
	/**
	 * A caller projection is mapped through KssFile.mapColumns; without one the column set follows
	 * queryLevel.
	 */
	private void setProjection(String[] projection) {
		if (projection != null) {
			this.projection = KssFile.mapColumns(projection);
		} else {
			switch (queryLevel) {
			case 0:
				this.projection = KssFile.COLUMNS_BASE;
				break;
			case 2:
				this.projection = KssFile.COLUMNS_FULL;
				break;
			default:
				this.projection = KssFile.COLUMNS_EXTENDED;
				break;
			}
		}
	}
	
	/**
	 * A root query is the whole tree from "/" or an empty path (depths 0..>=127), or the share
	 * part (partSelection 2) at the share root with depths 0..>=126. For these, updateSelection
	 * adds no folder restriction.
	 */
	private static boolean isRootQuery(String path, int depthFrom, int depthTo
			, int partSelection) {
		return depthFrom == 0 
				&& (depthTo >= 127)
					&& (TextUtils.isEmpty(path) || TextUtils.equals(path, "/"))
				|| (depthFrom == 0 
					&& depthTo >= 126
						&& partSelection == 2 
							&& TextUtils.equals(path, KssFolder.getShareRoot()));
	}
	
	public static Uri buildPartUri(String path, int depthFrom, int depthTo
			, QueryType type, int filterType, String filterExt
			, NotifyMode notifyByUriMode, boolean notify) {
		return buildPartUriWithValues(path, depthFrom, depthTo, type, filterType, filterExt, notifyByUriMode, notify, -1, null);
	}
	
	public static Uri buildPartUriWithValues(String path, int depthFrom, int depthTo
			, QueryType type, int filterType, String filterExt
			, NotifyMode notifyByUriMode, boolean notify, int limit, ContentValues values) {
		// Part URIs use partSelection 2 (share_state < 0). The mode argument fills the notifyByUri
		// and refresh slots, as in buildUriWithValues.
		return buildQueryUri(path, depthFrom, depthTo, type, 2
				, filterType, filterExt, -1, -1
				, notifyByUriMode, notifyByUriMode, notify, limit, values);
	}
	
	/**
	 * Builds the type, category, size and extension clauses, with arguments added in the same
	 * order as their placeholders, and puts them in front of the caller's selection.
	 */
	private void buildSelection() {
		String selA = null;
		ArrayList<String> selArgs = new ArrayList<String>();
		if (type == QueryType.FOLDER || type == QueryType.FILE) {
			selA = DatabaseUtils.concatenateWhere(SqlUtils.columnEquals("type"), null);
			// Folders are stored with type 0 and files with type 1.
			selArgs.add(0, String.valueOf(type == QueryType.FOLDER ? 0 : 1));
		}
		
		if (filterType >= 0) {
			// The registry names the column for each category, and matching rows need that column
			// above 0.
			String fixName = typeRegistry.getTypeNames()[filterType];
			String selB = SqlUtils.format("%s>?", new String[] {fixName});
			selA = DatabaseUtils.concatenateWhere(selA, selB);
			selArgs.add(String.valueOf(0));
		}
		
		// The size filter is skipped for folder queries. For ALL queries, rows with type 0 are
		// ORed in so folders are not dropped by size, and the arguments follow as size, then 0.
		if (filterSize > 0 && type != QueryType.FOLDER) {
			String sRange = "%s>=?";
			String selC = SqlUtils.format(sRange, new String[] {"size"});
			selArgs.add(String.valueOf(filterSize));
			
			if (type != QueryType.FILE) {
				selC = SqlUtils.or(selC, SqlUtils.columnEquals("type"));
				selArgs.add(String.valueOf(0));
			}
			selA = DatabaseUtils.concatenateWhere(selA, selC);
		}
		
		if (!TextUtils.isEmpty(filterExt)) {
			String selD = null;
			// Each comma-separated extension is written inline as a LIKE pattern, so "jpg,png"
			// gives extension LIKE '%/jpg/%' OR extension LIKE '%/png/%'.
			String[] exts = filterExt.split(",");
			for (String ext : exts) {
				// quotes are doubled so the extension stays inside the SQL literal
				ext = "%/" + ext.replace("'", "''") + "/%";
				String filter = SqlUtils.format("%s LIKE '%s'", new String[] {"extension", ext});
				selD = SqlUtils.or(selD, filter);
			}
			selA = DatabaseUtils.concatenateWhere(selA, selD);
		}
		
		String[] selArray = selArgs.toArray(new String[selArgs.size()]);
		selection = DatabaseUtils.concatenateWhere(selA, this.selection);
		selectionArgs = SqlUtils.concatArgs(selArray, this.selectionArgs);
	}
	
	/**
	 * Depths 0..0 give the VFile URI with the parent folder id, plus the _id of the cursor's first
	 * row when there is one; this moves the cursor to its first row. Depths 1..1 append the path's
	 * own folder id, inserting it into the map if missing. Any other range gives the bare VFile
	 * URI.
	 */
	public Uri resolveUri(ContentResolver resolver, Cursor cursor) {
		PathIdMap map = KssFolder.getMap(resolver);
		Uri uri = KssFile.getVFileUri();
		if ((depthFrom | depthTo) == 0) {
			String parentPath = new File(path).getParent();
			Integer id = map.getId(parentPath);
			if (id != null) {
				uri = ContentUris.withAppendedId(uri, id);
				int idIndex = cursor == null ? -1 : cursor.getColumnIndex("_id");
				if (idIndex >= 0 && cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(uri, cursor.getInt(idIndex));
				}
			}
		} else if (depthFrom == 1 && depthTo == 1) {
			uri = ContentUris.withAppendedId(uri, map.getOrInsertId(path));
		}
		return uri;
	}
	
	/**
	 * Merges filterExt with the registry's extensions for filterType, lower-cased and
	 * de-duplicated through a HashSet, so the order is not kept. For example "JPG" plus "jpg,png"
	 * gives jpg and png once each. The result is null when no filter is set or nothing remains.
	 */
	public String getFilterExtensions() {
		String exts = null;
		if (filterType >= 0 || !TextUtils.isEmpty(filterExt)) {
			exts = filterExt;
			Set<String> extSet = new HashSet<String>();
			if (filterType >= 0) {
				String typeExts = typeRegistry.getExtensionsForType(filterType);
				// An empty extension list for the type leaves exts as filterExt alone.
				if (TextUtils.isEmpty(typeExts)) {
				} else if (exts == null) {
					exts = typeExts;
				} else {
					exts += "," + typeExts;
				}
			}
			if (!TextUtils.isEmpty(exts)) {
				extSet.addAll(Arrays.asList(exts.toLowerCase().split(",")));
			}
			StringBuilder builder = new StringBuilder();
			for (String ext : extSet) {
				builder.append(ext).append(',');
			}
			exts = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : null;
		}
		return exts;
	}

	/**
	 * Each call starts again from the caller's selection. buildSelection then puts the filters in
	 * front and updateSelection puts the folder scope in front of those, so the final order is
	 * folder scope, filters, caller, with the arguments in the same order.
	 */
	public void setQuery(ContentResolver resolver, String[] projection, String selection
			, String[] selectionArgs, boolean dataOnly) {
		setProjection(projection);
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		buildSelection();
		updateSelection(resolver, dataOnly);
	}

	public String[] getProjection() {
		return projection == null ? KssFile.COLUMNS_EXTENDED : projection;
	}

	public String getSelection() {
		return selection;
	}

	public String[] getSelectionArgs() {
		return selectionArgs;
	}

	/**
	 * A limit below 1 means no limit.
	 */
	public String getLimitString() {
		return limit < 1 ? null : String.valueOf(limit);
	}
}
