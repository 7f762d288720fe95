/*
 * Runs the given TableBuilders against one SQLite file through SQLiteOpenHelper, which calls
 * onCreate when the file is new and onUpgrade when its stored version is below version. Tables are
 * handled in the order they were passed.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one database file holding the given tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context mContext;
    private final TableBuilder[] mTables;

    public DatabaseHelper(Context context, String name, int version, TableBuilder... tables) {
        super(context, name, null, version);
        mContext = context;
        mTables = tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableBuilder table : mTables) {
            table.onCreate(mContext, db);
        }
    }

    /**
     * A table whose upgrade returns false is dropped and created again, losing its rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (TableBuilder table : mTables) {
            if (!table.onUpgrade(db, oldVersion, newVersion)) {
                // Dropping first lets onCreate issue its CREATE statements without clashing with
                // the old table.
                table.onDrop(db);
                table.onCreate(mContext, db);
            }
        }
    }
}
