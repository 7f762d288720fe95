/*
 * Creates the share_folders table, which ShareFolderMap reads. Each row has an autoincrement _id
 * and non-null rpath, lpath and s_user_code text columns.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableCreator;

final class ShareFoldersTable extends TableCreator {
    
    ShareFoldersTable(String table) {
        super(table);
    }
    
    @Override
    public void create(Context context, SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // No unique constraint is set, so the same user and path pair can be stored more than
        // once.
        sb.append("rpath").append(" TEXT NOT NULL, ");
        sb.append("lpath").append(" TEXT NOT NULL, ");
        sb.append("s_user_code").append(" TEXT NOT NULL");
        SqlUtils.createTable(db, "share_folders", sb.toString());
    }
}
