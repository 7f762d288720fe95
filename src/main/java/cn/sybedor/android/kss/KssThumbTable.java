/*
 * Defines the SQLite table "kss_thumb" for cached thumbnails. It holds a unique sha1 along with
 * path, account, last access time and access count, and the class can create or drop the table.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableDefinition;

final class KssThumbTable implements TableDefinition {
	@Override
	public void onCreate(Context ctx, SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
				builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
				builder.append("sha1")
						.append(" TEXT NOT NULL UNIQUE, ");
				builder.append("path").append(" TEXT, ");
				builder.append("account").append(" INTEGER, ");
				builder.append("access_time").append(" LONG, ");
				// Rows inserted without access_num start at 0.
				builder.append("access_num").append(" INTEGER DEFAULT 0");
		SqlUtils.createTable(db, "kss_thumb", builder.toString());
	}

	@Override
	public void onDrop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS kss_thumb");
	}

	@Override
	public boolean onUpgrade(SQLiteDatabase db, int oldVer, int curVer) {
		// Returns false for every version pair, so no migration happens here.
		return false;
	}

}
