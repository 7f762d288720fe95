/*
 * Implements DatabaseTable for the transfer table: create builds the column list and passes it,
 * with the table name, to SqlUtils.createTable; drop removes the table; upgrade returns false for
 * every version pair.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.DatabaseTable;
import cn.sybedor.android.utils.SqlUtils;

/**
 * Schema of sybedor_trans, with one row per transfer task.
 */
final class TransTableCreator implements DatabaseTable {

    @Override
    public void create(Context c, SQLiteDatabase db) {
        StringBuilder mBuilder =  new StringBuilder();
        mBuilder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        mBuilder.append("local_path").append(" TEXT NOT NULL, ");
        mBuilder.append("remote_path").append(" TEXT NOT NULL, ");
        mBuilder.append("file_name").append(" TEXT NOT NULL, ");
        mBuilder.append("task_type").append(" INTEGER NOT NULL DEFAULT 0 , ");
        mBuilder.append("fail_reason").append(" INTEGER, ");
        // Holds the _id of the analyse task that expanded a direct folder, set by
        // TransThread.expandRemoteTree.
        mBuilder.append("identify_id").append(" INTEGER, "); 
        mBuilder.append("size").append(" LONG, ");
        mBuilder.append("cursize").append(" LONG, ");
        mBuilder.append("finished_time").append(" LONG, ");
        mBuilder.append("speed").append(" INTEGER, ");
        mBuilder.append("temp_path").append(" TEXT, ");
        mBuilder.append("account").append(" TEXT NOT NULL, ");
        mBuilder.append("direct_task").append(" BOOLEAN, ");
        // Starts false; TransThread sets it in markRunning and clears it in onEnd.
        mBuilder.append("is_running").append(" BOOLEAN DEFAULT 0 , ");
        // Must be unique per row; TransThread.onSuccess stores a hash of type, paths and finish
        // time here.
        mBuilder.append("conflict_path").append("  INTEGER NOT NULL UNIQUE, ");
        mBuilder.append("status").append(" INTEGER NOT NULL");
        SqlUtils.createTable(db, "sybedor_trans", mBuilder.toString());
    }

    @Override
    public void drop(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sybedor_trans");
    }

    @Override
    public boolean upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return false;
    }

}
