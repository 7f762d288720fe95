/*
 * Creates the share_users table. Each row has an autoincrement s_uid key and a user name and user
 * id, both text and required.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableCreator;

final class ShareUsersTable extends TableCreator {
    
    ShareUsersTable(String table) {
        super(table);
    }

    @Override
    public void create(Context context, SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("s_uid")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // Both columns are UNIQUE, so an insert that repeats an existing name or id fails.
        sb.append("s_user_name")
                .append(" TEXT UNIQUE NOT NULL, ");
        sb.append("s_user_id")
                .append(" TEXT UNIQUE NOT NULL");
        SqlUtils.createTable(db, "share_users", sb.toString());
    }
}
