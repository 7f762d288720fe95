/*
 * Serves the share_folders table for KssProvider. It accepts bulk inserts, which run in one
 * transaction, and answers the 'share_folder_rebuild' call by dropping and re-creating the table.
 * After a rebuild it reloads KssShareFolder's shared map.
 */
package cn.sybedor.android.kss;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import com.sybedor.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class KssShareFolderProvider extends SimpleSubProvider {
	private static final String LOG_TAG = "KssShareFolderProvider";
	public static final String CALL_REBUILD_DB = "share_folder_rebuild";
	private static final int CALL_ID_REBUILD_DB = 1;

	private static final HashMap CALL_MAP = new HashMap();
	private static final String[] CALL_ARRAY;

	static {
		CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);

		ArrayList<String> keySet = new ArrayList<String>(CALL_MAP.keySet());
		// Call names returned by getCallMathed, taken from CALL_MAP's keys.
		CALL_ARRAY = keySet.toArray(new String[CALL_MAP.size()]);
	}

	public KssShareFolderProvider(KssProvider provider, String authority) {
		super(provider, authority, KssShareFolder.class);
	}

	@Override
	protected boolean isSupportBulkInsert(int match) {
		return true;
	}

	@Override
	public int bulkInsert(SQLiteDatabase db, int match, Uri uri,
			ContentValues[] values) {
		int count = 0;
		db.beginTransaction();
		try {
			DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db,
					KssShareFolder.TABLE_NAME);
			for (ContentValues value : values) {
				// A row that fails is logged and skipped while the rest still commit. InsertHelper
				// returns -1 for a failed insert, so only positive ids are counted.
				try {
					long id = inserter.insert(value);
					if (id > 0) {
						count++;
					}
				} catch (Throwable e) {
					Logger.warn(LOG_TAG, "Meet exception when insert folder", e);
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.error(LOG_TAG, "Insert DB failed.", e);
			count = 0;
		} finally {
			db.endTransaction();
		}

		return count;
	}

	private Bundle rebuildDB() {
		SQLiteOpenHelper openHelper = mOpenHelper;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		// The map is fetched before the table is dropped and is reloaded afterwards, even if the
		// rebuild failed.
		ShareFolderMap fmap = KssShareFolder.getMap(mResolver);

		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS " + KssShareFolder.TABLE_NAME);
			// The open helper's own onCreate re-creates the schema inside the same transaction.
			openHelper.onCreate(db);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.error(LOG_TAG, "Rebuild DB failed.", e);
		} finally {
			db.endTransaction();
		}
		fmap.reload();

		return null;
	}

	@Override
	public Bundle call(String matchCall, String arg, Bundle extras) {
		Bundle result = null;
		// matchCall must be a key of CALL_MAP; for any other name, get returns null and unboxing
		// it throws NullPointerException.
		int callId = (Integer) CALL_MAP.get(matchCall);
		switch (callId) {
		case CALL_ID_REBUILD_DB:
			result = rebuildDB();
			break;
		default:
			result = super.call(matchCall, arg, extras);
		}
		return result;
	}

	@Override
	protected String[] getCallMathed() {
		return CALL_ARRAY;
	}

}
