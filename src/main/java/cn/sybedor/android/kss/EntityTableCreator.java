/*
 * Creates the "entities" table, which holds file and folder rows with per-type count and preview
 * columns. It indexes the table by folder_id and seeds a root row and a sharebox row. The column
 * list is built as one SQL fragment and passed to SqlUtils.createTable.
 */
package cn.sybedor.android.kss;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableCreator;

final class EntityTableCreator extends TableCreator {
    
    EntityTableCreator(String tableName) {
        super(tableName);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        StringBuilder s = new StringBuilder();
        s.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        s.append("file_id").append(" TEXT, ");
        s.append("folder_id").append(" INTEGER NOT NULL, ");
        s.append("name").append(" TEXT NOT NULL, ");
        
        s.append("sha1").append(" TEXT, ");
        s.append("type").append(" INTEGER NOT NULL DEFAULT 0, ");
        
        // for file & stat
        s.append("size").append(" LONG, ");
        s.append("create_time").append(" LONG, ");
        s.append("modify_time").append(" LONG, ");
        s.append("rev").append(" TEXT, ");
        s.append("extension").append(" TEXT DEFAULT \'\', ");
        
        // for stat
        s.append("_count").append(" INTEGER DEFAULT 0, ");
        s.append("file_count").append(" INTEGER DEFAULT 0, ");
        String[] countKeys = KssEntity.TYPE_COUNT_COLUMNS;
        String[] previewKeys = KssEntity.TYPE_PREVIEW_COLUMNS;
        // Both arrays are indexed by the length of TYPE_COUNT_COLUMNS, so TYPE_PREVIEW_COLUMNS
        // must be at least as long; each step adds an integer count and a text preview column.
        for (int i = 0; i < KssEntity.TYPE_COUNT_COLUMNS.length; ++i) {
            s.append(countKeys[i]).append(" INTEGER DEFAULT 0, ");
            s.append(previewKeys[i]).append(" TEXT, ");            
        }
        
        // for cache linked
        s.append("cache_id").append(" INTEGER, ");
        s.append("share_state").append(" INTEGER NOT NULL DEFAULT 0, ");
        
        // The last column has no trailing comma, so new columns must be added above it.
        s.append("extra").append(" TEXT");
        
        SqlUtils.createTable(db, "entities", s.toString());        
        // The folder_id index serves lookups of a folder's children.
        SqlUtils.createIndex(db, "entities", 
                "indexByfolder", "folder_id");
        
        // Insert root
        ContentValues values = new ContentValues();
        // Root row: folder_id 1, empty name, type 0; _id is assigned by autoincrement.
        values.put("folder_id", Integer.valueOf(1));
        values.put("name", "");
        values.put("type", Integer.valueOf(0));
        db.insert("entities", null, values);
        
        // Insert Sharebox
        values.clear();
        values.put("folder_id", Integer.valueOf(2));
        values.put("name", "sharebox");
        values.put("type", Integer.valueOf(0));
        // The sharebox row differs from the root by folder_id 2 and share_state -1.
        values.put("share_state", Integer.valueOf(-1));
        db.insert("entities", null, values);
    }
}
