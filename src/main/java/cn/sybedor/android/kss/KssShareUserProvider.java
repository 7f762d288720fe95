/*
 * Updates and deletes accept only single-item URIs, because the follow-up cache change uses the
 * row id taken from that URI. Each cache change runs after the parent's database write returns,
 * and only when that write reports a row. A separate call method, share_user_rebuild, drops and
 * recreates the table and then reloads the cache.
 */
package cn.sybedor.android.kss;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import com.sybedor.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sub-provider for the share_users table that keeps the KssShareUserCache from KssShareUser.getMap in
 * step with every successful insert, update and delete.
 */
public class KssShareUserProvider extends SimpleSubProvider {
	public static final String CALL_REBUILD_DB = "share_user_rebuild";
	private static final int CALL_ID_REBUILD_DB = 1;
	
	private static final HashMap CALL_MAP = new HashMap();
	private static final String LOG_TAG = "KssShareUserProvider";
	private static final String[] CALL_ARRAY;
	
	static {
		CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
		
		// The array is built from the map keys, so any name added to CALL_MAP is also returned by
		// getCallMathed without a second list.
		ArrayList<String> keys = new ArrayList<String>(CALL_MAP.keySet());
		CALL_ARRAY = keys.toArray(new String[CALL_MAP.size()]);
	}
	
	public KssShareUserProvider(KssProvider parent, String path) {
		super(parent, path, KssShareUser.class);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle rst;
		// Turns the method name into its id through CALL_MAP. The rebuild id runs rebuildDB, and
		// any other id goes to the parent's call.
		switch ((Integer)CALL_MAP.get(method)) {
		case CALL_ID_REBUILD_DB:
			rst = rebuildDB();
			break;
		default:
			rst = super.call(method, arg, extras);
			break;
		}
		return rst;
	}
	
	@Override
	protected String[] getCallMathed() {
		return CALL_ARRAY;
	}

	@Override
	public int update(SQLiteDatabase db, int uriType, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		if (uriType == MATCH_DIR)
			throw new IllegalArgumentException("Not support update for URI: " + uri);
		
		// Changing s_user_id is refused outright. Only the user's name is passed on to the cache
		// after the write.
		if (values.containsKey("s_user_id")) {
			throw new IllegalArgumentException("Not support update userCode.");
		}
		
		int rst = super.update(db, uriType, uri, values, selection, selectionArgs);
		
		// Directory URIs were rejected above, so the last path segment is the row id to rename in
		// the cache.
		if (rst > 0) {
			int id = (int) ContentUris.parseId(uri);
			
			KssShareUserCache map = KssShareUser.getMap(mResolver);
			
			String name = values.getAsString("s_user_name");
			map.renameUser(id, name);
		}
		
		return rst;
	}

	@Override
	public int delete(SQLiteDatabase db, int uriType, Uri uri, String selection,
			String[] selectionArgs) {
		if (uriType == MATCH_DIR)
			throw new IllegalArgumentException("Not support delete for URI: " + uri);
		
		int rst = super.delete(db, uriType, uri, selection, selectionArgs);
		
		if (rst > 0) {
			int userId = (int) ContentUris.parseId(uri);
			
			KssShareUserCache map = KssShareUser.getMap(mResolver);
			map.removeUser(userId);
		}
		
		return rst;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int uriType, Uri uri, ContentValues values) {
		Uri rst = super.insert(db, uriType, uri, values);
		
		// A null URI means no row was inserted. Otherwise the cached user is built from the new id
		// in the returned URI plus the inserted values.
		if (rst != null) {
			int id = (int) ContentUris.parseId(rst);
			
			KssShareUser user = new KssShareUser(id, values);
			
			KssShareUserCache map = KssShareUser.getMap(mResolver);
			map.addUser(user);
		}
		
		return rst;
	}
	
	private Bundle rebuildDB() {
		SQLiteOpenHelper helper = mOpenHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		KssShareUserCache map = KssShareUser.getMap(mResolver);
		
		// The drop and the recreate share one transaction. If either throws SQLException, it is
		// logged and endTransaction rolls back, because setTransactionSuccessful was never
		// reached.
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS share_users");
			helper.onCreate(db);
			
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.error(LOG_TAG, "Rebuild DB failed.", e);
		} finally {
			db.endTransaction();
		}
		
		// The cache is reloaded whether or not the rebuild succeeded, so it reflects whatever the
		// table now holds.
		map.reload();
		return null;
	}
}
