/*
 * Creates the folders table, which maps an autoincrement integer fid to a unique "parent" path
 * string, and seeds it with three rows. The seed rows are a null path, an empty path and the share
 * root, inserted in that order.
 */
package cn.sybedor.android.kss;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableCreator;

final class FoldersTable extends TableCreator {
    
    FoldersTable(String table) {
        super(table);
    }

    @Override
    public void create(Context context, SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("fid").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("parent").append(" TEXT UNIQUE");
        SqlUtils.createTable(db, "folders", sb.toString());
        
        // On a fresh table these inserts take the first fids. PathIdMap.reload later reads these
        // rows into its path-to-id cache like any other row.
        ContentValues values = new ContentValues();
        values.putNull("parent");
        db.insert("folders", null, values);
        values.clear();
        values.put("parent", "");
        db.insert("folders", null, values);
        values.clear();
        values.put("parent", KssFolder.getShareRoot());
        db.insert("folders", null, values);
    }
}
