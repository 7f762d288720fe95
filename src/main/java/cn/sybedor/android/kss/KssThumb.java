/*
 * Represents one row of the kss_thumb table, a thumbnail record keyed by a lowercase sha1 with a
 * file path, an account hash and access statistics. getThumb either loads the stored row or starts
 * a fresh record holding only the sha1. Callers then fill it through setAccountPath and
 * markAccessed before saving it through the AbsData base. Accounts are never stored as text, only
 * as their String hash code, and deleteByAccount relies on that same encoding.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableBuilder;

import java.util.HashSet;

class KssThumb extends AbsData {
	public static final String DATABASE = "kssthumb.db";
	public static final String TABLE_NAME = "kss_thumb";
	public static final String CONTENT_NAME = "thumb";
	public static final int DATABASE_VERSION = 1;

	public static final TableBuilder BUILDER = new KssThumbTable();
	
	/**
	 * Each column name sits in exactly one set matching its stored type, and these sets are handed
	 * to AbsData by both constructors.
	 */
	private static final HashSet COLUMNS_INT = new HashSet();
	private static final HashSet COLUMNS_LONG = new HashSet();
	private static final HashSet COLUMNS_BOOL = new HashSet();
	private static final HashSet COLUMNS_STR = new HashSet();
	
	static {
        COLUMNS_INT.add("_id");
        COLUMNS_STR.add("sha1");
        COLUMNS_STR.add("path");
        COLUMNS_INT.add("account");
        COLUMNS_LONG.add("access_time");
        COLUMNS_INT.add("access_num");
	}
	
	private static final String WHERE = SqlUtils.columnEquals("sha1"); 
	
	private static Uri sContentUri = null;
	static Uri getContentUri() {
		if (sContentUri == null) sContentUri = Uri.withAppendedPath(
				KssProvider.getAuthorityUri(), KssThumb.CONTENT_NAME);
		return sContentUri;
	}
	
	static void deleteByAccount(ContentResolver resolver, String account) {
		String where = SqlUtils.columnEquals("account");
		// Hashes the same way as setAccountPath, so rows saved for account "a" store 97 and are
		// matched by the argument "97". A null account maps to 0.
		int hash = null == account ? 0 : account.hashCode();
		resolver.delete(KssThumb.getContentUri(), 
				where, new String[]{ String.valueOf(hash) });
	}

	public static KssThumb getThumb(ContentResolver resolver, String sha1) {
		if (TextUtils.isEmpty(sha1)) return null;
		
		// Lowercasing keeps lookups consistent with the private constructor, which also stores
		// sha1 in lowercase.
		sha1 = sha1.toLowerCase();
		Cursor cursor = null;
		try {
			cursor = resolver.query(getContentUri(), 
					null, WHERE, new String[] { sha1 }, null);
			// A found row is loaded from the cursor. Otherwise a new record carrying only the sha1
			// is returned. Any exception during the query yields null instead.
			if (cursor.moveToFirst())
				return new KssThumb(cursor);
			return new KssThumb(sha1);
		} catch (Exception e) {
			return null;
		} finally {
			if (null != cursor) cursor.close();
		}
	}
	
	private KssThumb(String sha1) {
		super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		setString("sha1", sha1.toLowerCase());
	}
	
	public KssThumb(Cursor c) {
		super(c, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
	
	void setAccountPath(String account, String path) {
		int hashCode = null == account ? 0 : account.hashCode();
		setInt("account", hashCode);
		setString("path", path);
	}
	

	void markAccessed() {
		setInt("access_num", getInt("access_num") + 1);
		// The access time is stored in whole seconds since the epoch, not milliseconds.
		setLong("access_time", System.currentTimeMillis() / 1000);
	}
}
