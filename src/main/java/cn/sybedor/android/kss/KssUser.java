/*
 * Keeps an account's stored sign-in record (session keys, quota figures and last login time) as a
 * row behind the provider's "user" URI. Each instance holds the row as read in values and its
 * pending edits in changedValues. Getters prefer a pending edit, and setters queue only values
 * that differ from the stored ones. commitChange writes the pending set with an insert or an
 * update and then folds it into the stored set. findByAccount and loadAll build instances from
 * query rows, while getSession and getInfo turn the merged fields into a client session and a
 * quota object.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableBuilder;

import com.sybedor.client.model.AccountInfo;
import com.sybedor.client.session.AccessType;
import com.sybedor.client.session.AppSession;
import com.sybedor.client.session.ClientSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.LangUtils;

class KssUser implements BaseColumns {
	public static final String CONTENT_NAME = "user";
	
	public static final String DATABASE = "kssuser.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "kss_user";
	public static final String ACCOUNT = "account";
	public static final String ROOT = "root";
	public static final String CUSTOMER_TOKEN = "cus_token";
	public static final String CUSTOMER_SECRET = "cus_secret";
	public static final String APP_TOKEN = "token";
	public static final String APP_SECRET = "secret";
	public static final String ID = "user_id";
	public static final String NAME = "user_name";
	public static final String MAX_FILE_SIZE = "max_file_size";
	public static final String TOTAL = "quota_total";
	public static final String USED = "quota_used";
	public static final String RECYCLED = "quota_recycled";
	public static final String LAST_LOGIN = "last_login_date";

	public static final TableBuilder BUILDER = new KssUserTable();
	/**
	 * Selection over the account column; findByAccount uses it with the lowercased account as its
	 * only argument.
	 */
	private static final String WHERE = SqlUtils.columnEquals(ACCOUNT);
	
	private static Uri sContentUri = null;
	/**
	 * Built once on first use from the provider's authority URI plus CONTENT_NAME, then reused.
	 */
	static Uri getContentUri(){
		if(sContentUri == null){
			sContentUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	
	/**
	 * Accounts are matched lowercased. A matching row gives a stored user with its id. No match
	 * gives an unsaved user holding only the account as a pending edit, so its first commitChange
	 * inserts a row. Any exception, including one from a null cursor, makes the result null.
	 */
	static KssUser findByAccount(ContentResolver resolver, String account){
		account = account.toLowerCase();
		KssUser user = null;
		Cursor c = null;
		try{
			c = resolver.query(getContentUri(), null, WHERE, new String[]{account}, null);
			if(c.moveToFirst()) {
				user = new KssUser(c);
			}else {
				user = new KssUser(account);
			}
		}catch(Exception e){
			user = null;
		}finally{
			if(c != null)c.close();
		}
		return user;
	}
	/**
	 * Returns every stored user, most recent LAST_LOGIN first; if reading fails midway, the list
	 * holds the rows read before the failure.
	 */
	static List loadAll(ContentResolver resolver){
		Cursor c = null;
		
		List list = new ArrayList();
		try{
			String order = LAST_LOGIN + " DESC";
			c = resolver.query(getContentUri(), null, null, null, order);
			// moveToPrevious only leaves the cursor before the first row, so moveToNext then
			// visits each row once and the update step adds it.
			for(c.moveToPrevious();c.moveToNext();list.add(new KssUser(c)));
		}catch(Exception e){
			// return the users read so far
		}finally{
			if(c != null)c.close();
		}

		return list;
	}

	/**
	 * Database row id; -1 means no row yet, which makes commitChange insert instead of update.
	 */
	private long id = -1;
	/**
	 * Row state as last read or committed.
	 */
	private final ContentValues values = new ContentValues();
	/**
	 * Edits not yet written; setLong and setString keep here only values that differ from the
	 * stored ones.
	 */
	private final ContentValues changedValues = new ContentValues();
	
	/**
	 * Reused by getInfo, so every non-null call returns the same object refreshed in place.
	 */
	private UserInfo mInfo;
	
	/**
	 * Row values become the stored state and no edits are pending, so getters return what the
	 * database holds until a setter is called.
	 */
	public KssUser(Cursor c){
		id = c.getInt(c.getColumnIndexOrThrow(_ID));
		values.put(ACCOUNT, c.getString(c.getColumnIndexOrThrow(ACCOUNT)));
		values.put(ROOT, c.getString(c.getColumnIndexOrThrow(ROOT)));
		values.put(CUSTOMER_TOKEN, c.getString(c.getColumnIndexOrThrow(CUSTOMER_TOKEN)));
		values.put(CUSTOMER_SECRET, c.getString(c.getColumnIndexOrThrow(CUSTOMER_SECRET)));
		values.put(APP_TOKEN, c.getString(c.getColumnIndexOrThrow(APP_TOKEN)));
		values.put(APP_SECRET, c.getString(c.getColumnIndexOrThrow(APP_SECRET)));
		
		values.put(ID, c.getLong(c.getColumnIndexOrThrow(ID)));
		values.put(NAME, c.getString(c.getColumnIndexOrThrow(NAME)));
		values.put(MAX_FILE_SIZE, c.getLong(c.getColumnIndexOrThrow(MAX_FILE_SIZE)));
		values.put(TOTAL, c.getLong(c.getColumnIndexOrThrow(TOTAL)));
		values.put(USED, c.getLong(c.getColumnIndexOrThrow(USED)));
		values.put(RECYCLED, c.getLong(c.getColumnIndexOrThrow(RECYCLED)));
		values.put(LAST_LOGIN, c.getLong(c.getColumnIndexOrThrow(LAST_LOGIN)));
	}
	private KssUser(String account){
		changedValues.put(ACCOUNT, account.toLowerCase());
	}
	
	/**
	 * Pending edit first, then stored value; a key in neither gives -1, the same marker clean
	 * uses.
	 */
	private long getLong(String key) {
		Long l = changedValues.getAsLong(key);
		if(l == null) l = values.getAsLong(key);
		return l == null? -1 : l;
	}
	private String getString(String key) {
		String str = changedValues.getAsString(key);
		if(str == null) {
			str = values.getAsString(key);
		}
		return str;
	}
	/**
	 * Setting a key back to its stored value drops the pending edit instead of queuing a no-op.
	 * Example: with TOTAL stored as 100, setLong(TOTAL, 200) queues 200, and a later
	 * setLong(TOTAL, 100) removes it. On an unsaved user nothing is stored, so every call is
	 * queued.
	 */
	private void setLong(String key, long value){
		if(LangUtils.equals(values.getAsLong(key), value)) {
			changedValues.remove(key);
		} else {
			changedValues.put(key, value);
		}
	}
	private void setString(String key, String str){
		if(LangUtils.equals(values.getAsString(key), str)) {
			changedValues.remove(key);
		} else {
			changedValues.put(key, str);
		}
	}
	
	/**
	 * Resets every field except the account to empty strings and -1; the edits stay pending until
	 * commitChange.
	 */
	public void clean(){
		setString(ROOT, "");
		setString(CUSTOMER_TOKEN, "");
		setString(CUSTOMER_SECRET, "");
		setString(APP_TOKEN, "");
		setString(APP_SECRET, "");
		setLong(ID, -1);
		setString(NAME, "");
		setLong(MAX_FILE_SIZE, -1);
		setLong(TOTAL, -1);
		setLong(USED, -1);
		setLong(RECYCLED, -1);
		setLong(LAST_LOGIN, -1);
	}
	
	/**
	 * Does nothing when no edits are pending. Without an id, the pending keys alone form the new
	 * row and the returned URI supplies the id. Otherwise only those keys are updated on the row's
	 * item URI. The pending set is then merged into the stored one and emptied.
	 */
	public void commitChange(ContentResolver resolver){
		if(changedValues.size() > 0){
			if(id < 0){
				Uri uri = resolver.insert(getContentUri(), changedValues);
				id = ContentUris.parseId(uri);
			}else{
				Uri uri = ContentUris.withAppendedId(getContentUri(), id);
				resolver.update(uri, changedValues, null, null);
			}
			values.putAll(changedValues);
			changedValues.clear();
		}
	}
	/**
	 * Moving the stored values into the pending set makes a later commitChange insert the whole
	 * record again under a new id.
	 */
	public void delete(ContentResolver resolver){
		if(id > 0){
			Uri uri = ContentUris.withAppendedId(getContentUri(), id);
			resolver.delete(uri, null, null);
			changedValues.putAll(values);
			values.clear();
			id = -1;
		}
	}
	
	public String getAccount() {
		return getString(ACCOUNT);
	}
	/**
	 * Returns null when the name is empty and the total quota is at most zero, as after clean;
	 * otherwise refreshes and returns the shared mInfo.
	 */
	public UserInfo getInfo(){
		String name = getString(NAME);
		long total = getLong(TOTAL);
		if(TextUtils.isEmpty(name) && total <= 0) return null;
		
		if(mInfo == null)mInfo = new UserInfo();
		mInfo.update(
				getLong(ID), 
				name, 
				getLong(MAX_FILE_SIZE), 
				getLong(TOTAL), 
				getLong(USED), 
				getLong(RECYCLED));
		
		return mInfo;
	}
	/**
	 * Null unless both the app token and secret are non-empty. Without a customer key pair the
	 * default session is used. ROOT must name an AccessType constant, and an empty value means
	 * SYBEDOR.
	 */
	public ClientSession getSession(){
		String appToken = getString(APP_TOKEN);
		String appSecret = getString(APP_SECRET);
		if(TextUtils.isEmpty(appToken) || TextUtils.isEmpty(appSecret)){
			return null;
		}
		
		String cusToken = getString(CUSTOMER_TOKEN);
		String cusSecret = getString(CUSTOMER_SECRET);
		String root = getString(ROOT);
		
		ClientSession session;
		if(TextUtils.isEmpty(cusToken) || TextUtils.isEmpty(cusSecret)){
			session = KssAccountService.createSession();
		}else{
			AccessType type = TextUtils.isEmpty(root) ? AccessType.SYBEDOR : AccessType.valueOf(root);
			session = new AppSession(cusToken, cusSecret, type);
		}
		
		// The app token pair is set on either kind of session.
		session.setUserToken(appToken, appSecret);
		return session;
	}
	
	public void setInfo(long id, String name, long maxFileSize, long total, long used, long recycled){
		setLong(ID, id);
		setString(NAME, name);
		setLong(MAX_FILE_SIZE, maxFileSize);
		setLong(TOTAL, total);
		setLong(USED, used);
		setLong(RECYCLED, recycled);
	}
	public void setInfo(AccountInfo info){
		setInfo(info.userId, info.userName, info.maxFileSize, info.quotaTotal, info.quotaUsed, info.quotaRecycled);
	}
	/**
	 * ROOT keeps the enum's text form so getSession can read it back through AccessType.valueOf.
	 */
	public void setToken(AccessType root, String cusToken, String cusSecret, String appToken, String appSecret){
		setString(ROOT, String.valueOf(root));
		setString(CUSTOMER_TOKEN, cusToken);
		setString(CUSTOMER_SECRET, cusSecret);
		setString(APP_TOKEN, appToken);
		setString(APP_SECRET, appSecret);
	}
	/**
	 * An empty customer pair and root make getSession use the default session for these app
	 * credentials.
	 */
	public void setToken(String appToken, String appSecret){
		setString(ROOT, "");
		setString(CUSTOMER_TOKEN, "");
		setString(CUSTOMER_SECRET, "");
		setString(APP_TOKEN, appToken);
		setString(APP_SECRET, appSecret);
	}
	
	/**
	 * Queues the current time in milliseconds; loadAll orders users by this column.
	 */
	public void updateLoginDate(){
		setLong(LAST_LOGIN, System.currentTimeMillis());
	}
	
	/**
	 * Reloads the stored values from the provider without touching pending edits, which still win
	 * in the getters. Returns at once for an unsaved user.
	 */
	protected void sync(ContentResolver resolver){
		if(id < 0) return ;
		
		Uri uri = ContentUris.withAppendedId(getContentUri(), id);
		Cursor c = resolver.query(uri, null, null, null, null);
		if(c.moveToFirst()){
			values.put(ACCOUNT, c.getString(c.getColumnIndexOrThrow(ACCOUNT)));
			values.put(ROOT, c.getString(c.getColumnIndexOrThrow(ROOT)));
			values.put(CUSTOMER_TOKEN, c.getString(c.getColumnIndexOrThrow(CUSTOMER_TOKEN)));
			values.put(CUSTOMER_SECRET, c.getString(c.getColumnIndexOrThrow(CUSTOMER_SECRET)));
			values.put(APP_TOKEN, c.getString(c.getColumnIndexOrThrow(APP_TOKEN)));
			values.put(APP_SECRET, c.getString(c.getColumnIndexOrThrow(APP_SECRET)));
			
			values.put(ID, c.getLong(c.getColumnIndexOrThrow(ID)));
			values.put(NAME, c.getString(c.getColumnIndexOrThrow(NAME)));
			values.put(MAX_FILE_SIZE, c.getLong(c.getColumnIndexOrThrow(MAX_FILE_SIZE)));
			values.put(TOTAL, c.getLong(c.getColumnIndexOrThrow(TOTAL)));
			values.put(USED, c.getLong(c.getColumnIndexOrThrow(USED)));
			values.put(RECYCLED, c.getLong(c.getColumnIndexOrThrow(RECYCLED)));
			values.put(LAST_LOGIN, c.getLong(c.getColumnIndexOrThrow(LAST_LOGIN)));
		}else{
			// The row is gone, so the record drops to the unsaved state and the next commitChange
			// inserts.
			values.clear();
			id = -1;
		}
		c.close();
	}
}
