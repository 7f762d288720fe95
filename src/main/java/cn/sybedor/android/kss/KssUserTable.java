/*
 * Defines the SQLite table "kss_user", one row per account. It holds the root, two token and
 * secret pairs, the user id and name, the maximum file size, quota figures and the last login
 * time.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableDefinition;

final class KssUserTable implements TableDefinition {
	
	@Override
	public void onCreate(Context ctx, SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
        builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // Because account is UNIQUE, a second insert for the same account fails instead of adding
        // a row.
        builder.append("account").append(" TEXT NOT NULL UNIQUE, ");
        builder.append("root").append(" TEXT, ");
        builder.append("cus_token").append(" TEXT, ");
        builder.append("cus_secret").append(" TEXT, ");
        builder.append("token").append(" TEXT, ");
        builder.append("secret").append(" TEXT, ");
        builder.append("user_id").append(" LONG, ");
        builder.append("user_name").append(" TEXT, ");
        builder.append("max_file_size").append(" LONG, ");
        builder.append("quota_total").append(" LONG, ");
        builder.append("quota_used").append(" LONG, ");
        builder.append("quota_recycled").append(" LONG, ");
        // The last column has no trailing comma because this text becomes the column list of the
        // created table.
        builder.append("last_login_date").append(" LONG ");
        SqlUtils.createTable(db, "kss_user", builder.toString());
    }

	@Override
	public void onDrop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS kss_user");
	}

	@Override
	public boolean onUpgrade(SQLiteDatabase db, int oldVer, int curVer) {
		// Returns false for every version pair, so no columns are migrated here.
		return false;
	}

}
