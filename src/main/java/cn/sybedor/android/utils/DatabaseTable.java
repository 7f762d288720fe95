/*
 * Lets a table implement plain create, drop and upgrade methods; the default onCreate, onDrop and
 * onUpgrade of TableBuilder only forward to them, so that is where DatabaseHelper's calls end up.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A TableBuilder written with create, drop and upgrade.
 */
public interface DatabaseTable extends TableBuilder {

    void create(Context context, SQLiteDatabase db);

    void drop(SQLiteDatabase db);

    boolean upgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    default void onCreate(Context context, SQLiteDatabase db) {
        create(context, db);
    }

    @Override
    default void onDrop(SQLiteDatabase db) {
        drop(db);
    }

    @Override
    default boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return upgrade(db, oldVersion, newVersion);
    }
}
