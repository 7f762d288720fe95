/*
 * Per-table callbacks that DatabaseHelper calls for each table in turn; onCreate also receives the
 * helper's Context, while onDrop and onUpgrade get only the database.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table of a database that DatabaseHelper creates, and drops and creates again when its
 * upgrade returns false.
 */
public interface TableBuilder {

    void onCreate(Context context, SQLiteDatabase db);

    void onDrop(SQLiteDatabase db);

    boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
