/*
 * Keeps an in-memory index of share-user rows from the content provider, keyed three ways: by
 * name, by external user id and by row id. create fills it through reload. Lookups, renames and
 * removals then work on the maps under the object's lock. obtainId inserts a new row through the
 * resolver when the user id is unknown, but it does not index that row, so only reload and addUser
 * ever fill the maps.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;

import org.apache.http.util.LangUtils;

/**
 * 
 * KssShareUser 的缓存相关操作
 *
 */
class KssShareUserCache {
	private final ContentResolver resolver;
	
	/**
	 * Maps a name to its row id; a repeated name replaces the earlier entry.
	 */
	private final HashMap idByName;
	private final HashMap idByUserId;
	private final SparseArray usersById;
	
	private KssShareUserCache(ContentResolver resolver) {
		this.resolver = resolver;
		idByName = new HashMap();
		idByUserId = new HashMap();
		usersById = new SparseArray();
	}
	
	static KssShareUserCache create(ContentResolver resolver) {
		KssShareUserCache ret = new KssShareUserCache(resolver);
		ret.reload();
		return ret;
	}
	
	/**
	 * Returns the name unchanged when it is non-empty and unused. An empty name becomes
	 * "User(<id>)", and a taken name gets the lowest free numeric suffix; for example, with "Ann"
	 * and "Ann-1" taken, "Ann" yields "Ann-2".
	 */
	final synchronized String makeUniqueName(String name, String id) {
		if (TextUtils.isEmpty(name) || idByName.containsKey(name)) {
			if (TextUtils.isEmpty(name)) {
				name = String.format("User(%s)", id);
			}
			String cur = name;
			int count = 1;
			while (idByName.containsKey(cur)) {
				cur = String.format("%s-%d", name, count++);
			}
			return cur;
		} else {
			return name;
		}
	}
	
	/**
	 * Requires a positive row id. A bad row throws out of reload partway through, leaving the maps
	 * partly filled.
	 */
	private void indexUser(KssShareUser u) {
		String name = u.getString("s_user_name");
		String id = u.getString("s_user_id");
		int cri = u.getId();
		if (cri <= 0) {
			throw new IllegalArgumentException(
					"In map data's id must more than 0.");
		}
		idByName.put(name, cri);
		idByUserId.put(id, cri);
		usersById.put(cri, u);
	}
	
	synchronized int getIdByName(String name) {
		Integer id = (Integer) idByName.get(name);
		return id == null ? -1 : id;
	}
	
	/**
	 * Returns the known row id, the id parsed from the inserted row's uri, or -1 when the insert
	 * returns null. The new row becomes visible to lookups only after reload or addUser.
	 */
	int obtainId(String name, String userId) {
		int cri = getIdByUserId(userId);
		if (cri <= 0) {
			name = makeUniqueName(name, userId);
			ContentValues cv = new ContentValues();
			cv.put("s_user_name", name);
			cv.put("s_user_id", userId);
			Uri uri = resolver.insert(KssShareUser.getContentUri(), cv);
			if (uri == null) {
				cri = -1;
			} else {
				cri = (int) ContentUris.parseId(uri);
			}
		}
		return cri;
	}
	
	/**
	 * All three maps are cleared before the query, so a null cursor leaves the cache empty. Rows
	 * arrive sorted by name.
	 */
	synchronized void reload() {
		idByName.clear();
		idByUserId.clear();
		usersById.clear();
		
		Cursor c = resolver.query(KssShareUser.getContentUri(), null, null,
				null, "s_user_name");
		if (c != null) {
			try {
				// On an empty cursor, moveToFirst leaves it after the last row, so the loop body
				// never runs.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					indexUser(new KssShareUser(c));
					c.moveToNext();
				}
			} finally {
				c.close();
			}
		}
	}
	
	/**
	 * Drops the user only from the in-memory maps; the provider row is not touched. An unknown id
	 * is ignored.
	 */
	synchronized void removeUser(int cri) {
		KssShareUser u = (KssShareUser) usersById.get(cri);
		if (u != null) {
			usersById.remove(cri);
			
			idByName.remove(u.getString("s_user_name"));
			idByUserId.remove(u.getString("s_user_id"));
		}
	}
	
	/**
	 * A null name or unknown id does nothing. An unchanged name is kept. Otherwise a unique name
	 * is chosen, stored on the user object, and the name index moves from the old name to the new
	 * one.
	 */
	synchronized void renameUser(int cri, String name) {
		KssShareUser u = (KssShareUser) usersById.get(cri);
		if (u != null && name != null) {
			String old = u.getString("s_user_name");
			name = LangUtils.equals(old, name) ? name : makeUniqueName(name, u.getString("s_user_id"));
			if (!LangUtils.equals(old, name)) {
				u.setString("s_user_name", name);
				u.getUncommitedValues(true);
				
				idByName.put(name, cri);
				if (old != null) {
					idByName.remove(old);
				}
			}
		}
	}
	
	synchronized void addUser(KssShareUser share) {
		indexUser(share);
	}
	
	synchronized int getIdByUserId(String userId) {
		Integer id = (Integer) idByUserId.get(userId);
		return id == null ? -1 : id;
	}
	
	synchronized KssShareUser getUser(int cri) {
		return (KssShareUser) usersById.get(cri);
	}
	
	/**
	 * Builds a new map keyed by external user id on each call. Users that share a user id keep
	 * only the last one in ascending row-id order.
	 */
	synchronized HashMap getUserMap() {
		HashMap ret = new HashMap();
		int count = usersById.size();
		for(int i = 0; i < count; i++) {
			KssShareUser u = (KssShareUser) usersById.valueAt(i);
			ret.put(u.getString("s_user_id"), u);
		}
		return ret;
	}
}
