/*
 * Base for tables named by mTableName: create forwards to createTable, drop issues DROP TABLE IF
 * EXISTS, and upgrade always returns false.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A table known by its name. Subclasses override create, or createTable which create calls. It
 * has no upgrade steps, so an upgrade drops and creates it again.
 */
public abstract class TableCreator implements DatabaseTable, Table, ITable {
    protected final String mTableName;

    public TableCreator(String tableName) {
        mTableName = tableName;
    }

    @Override
    public void create(Context context, SQLiteDatabase db) {
        createTable(context, db);
    }

    /**
     * Empty by default, so a subclass that overrides neither this nor create gets no table.
     */
    public void createTable(Context context, SQLiteDatabase db) {
    }

    @Override
    public void drop(SQLiteDatabase db) {
        // IF EXISTS keeps the drop from failing when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + mTableName);
    }

    @Override
    public boolean upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return false;
    }
}
