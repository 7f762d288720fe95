/*
 * Represents one row of the share_users table, keyed by s_uid and holding a sharer's display name
 * and id. That name also serves as the local share folder name under KssFolder's share root.
 * getMap creates one KssShareUserCache and reuses it. updateName keeps the stored name while it
 * still reads as the wanted name, optionally followed by a dash and digits. Otherwise it asks the
 * cache for a unique name, moves the folder and updates the row.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.TableBuilder;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Pattern;

public class KssShareUser extends AbsData {
	public static final String TABLE_NAME = "share_users";

	public static final String CONTENT_NAME = "share_user";

	public static final String DATABASE = "kssshareuser.db";

	public static final int DATABASE_VERSION = 1;

	/**
	 * Primary key column, read by getId in place of the default id.
	 */
	public static final String _ID = "s_uid";

	private static final HashSet COLUMNS_INT = new HashSet();
	private static final HashSet COLUMNS_STR = new HashSet();
	@SuppressWarnings("unchecked")
	private static final HashSet COLUMNS_LONG = new HashSet();
	@SuppressWarnings("unchecked")
	private static final HashSet COLUMNS_BOOL = new HashSet();

	private static Uri sContentUri = null;
	private static KssShareUserCache sMap = null;
	/**
	 * Matches a dash followed by any run of digits, including none, so with base name 'x' both
	 * 'x-' and 'x-12' count as suffixed forms.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("-\\d*");
	private static final String NAME_N = "%s-%d";
	/**
	 * Fallback display name built from the user id when no user name is given.
	 */
	private static final String NO_NAME_USER = "User(%s)";

	public static final TableBuilder BUILDER = new ShareUsersTable(TABLE_NAME);

	static {
		COLUMNS_INT.add(_ID);
		COLUMNS_STR.add("s_user_name");
		COLUMNS_STR.add("s_user_id");
	}

	/**
	 * Builds a row object from given values instead of a cursor, with the id passed in separately.
	 */
	KssShareUser(int id, ContentValues values) {
		super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		String userName = values.getAsString("s_user_name");
		String userId = values.getAsString("s_user_id");
		setInt(_ID, id);
		setString("s_user_name", userName);
		setString("s_user_id", userId);
		getUncommitedValues(true);
	}

	public KssShareUser(Cursor cursor) {
		super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG,
				COLUMNS_BOOL);
	}

	static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(),
					CONTENT_NAME);
		}
		return sContentUri;
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

	@Override
	public int getId() {
		return getInt(_ID);
	}

	public static synchronized KssShareUserCache getMap(
			ContentResolver contentResolver) {
		if (sMap == null) {
			sMap = KssShareUserCache.create(contentResolver);
		}
		return sMap;
	}

	void updateName(ContentResolver resolver, String userName, String userId) {
		String currentName = getString("s_user_name");

		String realName;
		// realName is what the stored name should read as: the user name, or 'User(<id>)' when the
		// user name is empty.
		if (TextUtils.isEmpty(userName)) {
			realName = String.format(NO_NAME_USER, userId);
		} else {
			realName = userName;
		}

		// The stored name is kept when it starts with realName and any remainder matches
		// NAME_PATTERN: with realName 'team', both 'team' and 'team-2' are kept, while 'team2' or
		// 'other' lead to a rename.
		if (!currentName.startsWith(realName)
				|| (currentName.length() > realName.length() && !NAME_PATTERN
						.matcher(currentName.substring(realName.length()))
						.matches())) {
			// A rename also moves the local share folder from the old name to the new one through
			// the provider's "move" call before the row is updated. The new name goes to the provider
			// as values, so the cache's renameUser still finds this row's old name to re-key.
			String newName = getMap(resolver).makeUniqueName(userName, userId);
			ContentValues values = new ContentValues();
			values.put("s_user_name", newName);
			// The old folder path uses the stored name. newName came from the raw user name, not
			// realName.
			String oldPath = new File(KssFolder.getShareRoot(), currentName)
					.getPath();
			Bundle bundle = new Bundle();
			bundle.putString("des_name", newName);
			KssProvider.callProvider(resolver, KssProvider.getCallUri(),
					"move", oldPath,
					bundle);
			resolver.update(getUri(), values, null, null);
		}
	}
}
