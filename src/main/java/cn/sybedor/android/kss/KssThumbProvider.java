/*
 * Keeps thumbnail files on disk in line with the thumbnail table. Before a delete, it reads the
 * stored paths and removes those files once rows are actually deleted. Before a single-item update
 * that sets a new path, it reads the old path and removes that file if it was replaced.
 */
package cn.sybedor.android.kss;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedList;

public class KssThumbProvider extends SimpleSubProvider {

	public KssThumbProvider(KssProvider parent, String name) {
		super(parent, name, KssThumb.class);
	}
	
	@Override
	public int delete(SQLiteDatabase db, int matchType, Uri uri,
			String selection, String[] selectionArgs) {
		LinkedList<String> deletePaths = new LinkedList<String>();
		// The paths must be read before the rows are deleted, since they cannot be queried
		// afterwards.
		Cursor cursor = query(db, matchType, uri, null,
				selection, selectionArgs, null);
		final int cPath = cursor.getColumnIndexOrThrow(
				"path");
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) 
			deletePaths.add(cursor.getString(cPath));
		cursor.close();
		
		int rst = super.delete(db, matchType, uri, selection, selectionArgs);
		if (rst > 0) {
			for (String path : deletePaths)
				if (!TextUtils.isEmpty(path)) new File(path).delete();
		}
		return rst;
	}
	

	@Override
	public int update(SQLiteDatabase db, int matchType, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		String path = values.getAsString("path");
		String deletePath = null;
		// Only single-item updates that set path look up the old path. Other updates leave
		// deletePath null and remove no file.
		if (values.containsKey("path") && (matchType == MATCH_ITEM)) {
			Cursor cursor = query(db, matchType, uri, null,
					selection, selectionArgs, null);
			if (cursor.moveToFirst()) 
				deletePath = cursor.getString(cursor.getColumnIndexOrThrow(
					"path"));
			cursor.close();
		}
		
		int rst = super.update(db, matchType, uri, values, selection, selectionArgs);
		if (rst == 1) {
			// For example, replacing "/a.jpg" with "/b.jpg" deletes /a.jpg, while setting the same
			// path again keeps the file.
			if (!TextUtils.equals(deletePath, path) && !TextUtils.isEmpty(deletePath))
				new File(deletePath).delete();
		}
		
		return rst;
		
	}

}
