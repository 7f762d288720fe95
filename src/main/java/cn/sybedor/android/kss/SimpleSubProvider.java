/*
 * Serves one SQLite table as a section of a larger provider, configured from public static fields
 * read by reflection from a given class. registerMatch claims a directory code and an item code,
 * and registerSQLiteOpenHelper maps both codes to one shared helper. The query, insert, update and
 * delete methods receive the database and match code and act on the table, narrowing item URIs to
 * the row whose id ends the path. shutdown closes the helper.
 */
package cn.sybedor.android.kss;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.SparseArray;

import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.TableBuilder;

public class SimpleSubProvider extends BaseSubProvider {

	private final String DATABASE;
	private final int DATABASE_VERSION;
	private final String TABLE_NAME;
	private final TableBuilder BUILDER;
	private final String CONTENT_NAME;
	private final String _ID;
	
	protected DatabaseHelper mOpenHelper;
	
	protected int MATCH_DIR;
	protected int MATCH_ITEM;
	
	public SimpleSubProvider(ContentProvider parent, String authority, Class clazz){
		super(parent, authority);
		
		try{
			// Fields are looked up as public, so constants a class inherits from an interface,
			// such as BaseColumns._ID, also qualify; any missing or mistyped field ends in the
			// IllegalArgumentException.
			DATABASE = (String)clazz.getField("DATABASE").get(null);
			DATABASE_VERSION = clazz.getField("DATABASE_VERSION").getInt(null);
			TABLE_NAME = (String)clazz.getField("TABLE_NAME").get(null);
			BUILDER = (TableBuilder)clazz.getField("BUILDER").get(null);
			
			CONTENT_NAME = (String)clazz.getField("CONTENT_NAME").get(null);
			_ID = (String)clazz.getField("_ID").get(null);
		}catch(Exception e){
			throw new IllegalArgumentException(
					"Target class should define" +
					" DATABASE, DATABASE_VERSION, TABLE_NAME, BUILDER, CONTENT_NAME & _ID");
		}
	}

	@Override
	public int delete(SQLiteDatabase db, int URImatch, 
			Uri uri,String selection, String[] selectionArgs) {
		
		// Item URIs add an id test ANDed with the caller's selection; for id 7 and "account=?" the
		// clause becomes (<id column>=7) AND (account=?).
		if(URImatch == MATCH_ITEM){
			long id = ContentUris.parseId(uri);
			selection = DatabaseUtils.concatenateWhere(_ID + "=" + id, selection);
		}

		return db.delete(TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri, int match) {
		// The MIME type is the base dir or item type, a dot, then CONTENT_NAME.
		return match == MATCH_DIR ?
				DIR_BASE_TYPE +"."+ 	CONTENT_NAME:
				ITEM_BASE_TYPE +"."+	CONTENT_NAME;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int URImatch, Uri uri, 
			ContentValues values) {
		
		// Rows can only be created through the directory URI.
		if(URImatch == MATCH_ITEM){
			throw new IllegalArgumentException("Not support insert for URI: " + uri);
		}
		
		Uri newUri = null;
        // replace inserts the row, or replaces one that clashes with a unique constraint; on
        // failure it returns -1, so the result stays null.
        long rowID = db.replace(TABLE_NAME, null, values);
		if(rowID > 0){
			newUri = ContentUris.withAppendedId(uri, rowID);
		}
		return newUri;
	}

	@Override
	public Cursor query(SQLiteDatabase db, int URImatch, Uri uri, 
			String[] projection, String selection, String[] selectionArgs,String sortOrder) {

		// Same id narrowing as delete.
		if(URImatch == MATCH_ITEM){
			long id = ContentUris.parseId(uri);
			selection = DatabaseUtils.concatenateWhere(_ID + "=" + id, selection);
		}
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		Cursor result = qb.query(db, 
					projection, selection, selectionArgs, null, null, sortOrder);

		return result;
	}

	@Override
	protected int registerMatch(UriMatcher matchURI, int match) {
		// Takes the next free code for each pattern and returns how many it used; starting at 5
		// gives MATCH_DIR 5 and MATCH_ITEM 6, and the method returns 2.
		MATCH_DIR = match++;
		MATCH_ITEM = match++;
		
		matchURI.addURI(mAuthority, CONTENT_NAME, MATCH_DIR);
		matchURI.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_ITEM);
		
		return 2;
	}

	@Override
	protected void registerSQLiteOpenHelper(SparseArray array) {
		// The helper is built once, and both codes share it.
		if(mOpenHelper == null){
			mOpenHelper = new DatabaseHelper(
					mContext, DATABASE, DATABASE_VERSION, BUILDER);
		}
		
		array.put(MATCH_DIR, mOpenHelper);
		array.put(MATCH_ITEM, mOpenHelper);
	}

	@Override
	protected void shutdown() {
		if(mOpenHelper != null){
			mOpenHelper.close();
			// Cleared so a later registration builds a fresh helper.
			mOpenHelper = null;
		}
	}

	@Override
	public int update(SQLiteDatabase db, int URImatch, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		
		// Same id narrowing as delete.
		if(URImatch == MATCH_ITEM){
			long id = ContentUris.parseId(uri);
			selection = DatabaseUtils.concatenateWhere(_ID + "=" + id, selection);
		}

		return db.update(TABLE_NAME, values, selection, selectionArgs);
	}

}
