/*
 * Holds the shared part of one section of a content provider: the parent provider, its context and
 * resolver, the authority, and the two MIME base types built from that authority. Every data
 * method takes a match code and an open SQLiteDatabase besides the ContentProvider arguments, so
 * URI matching and opening the database happen before a call reaches it. registerMatch gets the
 * next free code and returns the one after its own; for example, given 10 and using codes 10 and
 * 11, it returns 12. bulkInsert, applyBatch and call are opt-in and refuse by default.
 */
package cn.sybedor.android.kss;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Provider的内容代理
 */
public abstract class BaseSubProvider {
	/**
	 * 表示列表返回结果的基本 MIME 类型。
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	protected final String DIR_BASE_TYPE;

	/**
	 * 表示单个记录的基本 MIME 类
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	protected final String ITEM_BASE_TYPE;

	/**
	 * The provider this section serves; mContext and mResolver are read from it once, in the
	 * constructor.
	 */
	protected final ContentProvider mParent;
	protected final Context mContext;
	protected final ContentResolver mResolver;
	/**
	 * Also the suffix of both MIME base types built below.
	 */
	protected final String mAuthority;

	/**
	 * The parent must already have a context, because its resolver is fetched right away.
	 */
	public BaseSubProvider(ContentProvider parent, String authority) {
		mParent = parent;
		mContext = parent.getContext();
		mResolver = mContext.getContentResolver();
		mAuthority = authority;

		// For example, authority "a.b" gives "vnd.android.cursor.dir/a.b" and
		// "vnd.android.cursor.item/a.b".
		DIR_BASE_TYPE = "vnd.android.cursor.dir/" + mAuthority;
		ITEM_BASE_TYPE = "vnd.android.cursor.item/" + mAuthority;
	}

	/**
	 * @see ContentProvider#onCreate()
	 */
	protected void onCreate() {
	}

	/**
	 * @see ContentProvider#shutdown()
	 */
	protected void shutdown() {
	}

	/**
	 * 注册数据库表到UriMatcher
	 * 
	 * @param matcher UriMatcher
	 * @param code 匹配码
	 * @return 注册下一张表到UriMatcher时的匹配码
	 */ 
	protected abstract int registerMatch(UriMatcher matcher, int code);

	/**
	 * 注册匹配码到SQLiteOpenHelper
	 * 
	 * @param databaseHelpers
	 */
	protected abstract void registerSQLiteOpenHelper(SparseArray databaseHelpers);

	/**
	 * @see ContentProvider#query(Uri, String[], String, String[], String)
	 */
	public abstract Cursor query(SQLiteDatabase db, int match, Uri uri, 
			String[] projection, String selection, String[] selectionArgs, 
			String sortOrder);

	/**
	 * @see ContentProvider#getType(Uri)
	 */
	public abstract String getType(Uri uri, int match);

	/**
	 * @see ContentProvider#update(Uri, ContentValues, String, String[])
	 */
	public abstract int update(SQLiteDatabase db, int match, Uri uri, 
			ContentValues values, String selection, String[] selectionArgs);

	/**
	 * @see ContentProvider#insert(Uri, ContentValues)
	 */
	public abstract Uri insert(SQLiteDatabase db, int match, Uri uri, 
			ContentValues values);

	/**
	 * @see ContentProvider#delete(Uri, String, String[])
	 */
	public abstract int delete(SQLiteDatabase db, int match, Uri uri, 
			String selection, String[] selectionArgs);

	/**
	 * 支持 bulk insert 的类型，可改变
	 * 
	 * @param match
	 * @return true:支持 bulk insert
	 * @see ContentProvider#bulkInsert(Uri, ContentValues[])
	 */
	protected boolean isSupportBulkInsert(int match) {
		// Default is false. A subclass that returns true must also override bulkInsert, which
		// otherwise throws.
		return false;
	}

	/**
	 * @see ContentProvider#bulkInsert(Uri, ContentValues[])
	 */
	public int bulkInsert(SQLiteDatabase db, int match, Uri uri, 
			ContentValues[] values) {
		// Reached only when a subclass does not override this method. The message names the
		// concrete subclass.
		throw new UnsupportedOperationException(this.getClass()
				.getSimpleName() + " not support bulkInsert");
	}

	/**
	 * 支持 applyBatch 的类型
	 *
	 * @see ContentProvider#applyBatch(ArrayList)
	 */
	protected int[] getMatchForApplyBatch() {
		// Null means no match code accepts applyBatch. Codes returned here need an applyBatch
		// override.
		return null;
	}

	/**
	 * @see ContentProvider#applyBatch(ArrayList)
	 */
	public ContentProviderResult[] applyBatch(SQLiteDatabase db, int match, 
			ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Throws unless overridden, naming the concrete subclass.
		throw new UnsupportedOperationException(this.getClass()
				.getSimpleName() + " not support applyBatch");
	}

	/**
	 * 支持 call 的方法
	 *
	 * @see ContentProvider#call(String, String, Bundle)
	 */
	protected String[] getCallMathed() {
		// Null means no call methods are offered. Names returned here need a call override.
		return null;
	}

	/**
	 * @see ContentProvider#call(String, String, Bundle)
	 */
	public Bundle call(String method, String arg, Bundle extras) {
		// Default result is a null Bundle for any method.
		return null;
	}

}
