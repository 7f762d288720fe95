/*
 * Wraps one content-provider row as typed values and tracks edits to it. mValues holds the values
 * last loaded or committed, and mChangedValues holds pending edits. Getters read a pending edit
 * first and fall back to the loaded value. Setters record a change only when the new value differs
 * from the loaded one. commitChange sends the pending edits through a ContentResolver and then
 * folds them into mValues, while reload re-reads the row and drops edits the row already matches.
 */
package cn.sybedor.android.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.LangUtils;

public abstract class AbsData implements BaseColumns{
    private static final String LOG_TAG = "AbsData";

    /**
     * Column names for each value type; a null set means init reads nothing of that type and the
     * matching setter accepts any non-empty key.
     */
    private final Set COLUMNS_INT;
    private final Set COLUMNS_LONG;
    private final Set COLUMNS_STR;
    private final Set COLUMNS_BOOL;

    /**
     * Loaded or committed values; never written by setters directly.
     */
    private final ContentValues mValues;
    /**
     * Pending edits, keyed by column; its size decides whether commitChange does anything.
     */
    private final ContentValues mChangedValues;

    /**
     * When true, columns absent from the cursor (index below 0) are skipped on load instead of
     * read.
     */
    private final boolean mIgnoreNotExist;

    protected AbsData(Cursor cursor, boolean ignoreNotExist, Set strColumns, Set intColumns, Set longColumns, Set boolColumns) {
        this(ignoreNotExist, strColumns, intColumns, longColumns, boolColumns);
        init(cursor, ignoreNotExist);
    }

    /**
     * Starts with no values, so getId returns -1, getUri returns null and the first commitChange
     * inserts a new row.
     */
    protected AbsData(Set strColumns, Set intColumns, Set longColumns, Set boolColumns) {
        this(true, strColumns, intColumns, longColumns, boolColumns);
    }

    @SuppressWarnings("unchecked")
    protected AbsData(boolean ignoreNotExist, Set strColumns, Set intColumns, Set longColumns, Set boolColumns) {
        mIgnoreNotExist = ignoreNotExist;
        COLUMNS_INT = intColumns;
        COLUMNS_LONG = longColumns;
        COLUMNS_STR = strColumns;
        COLUMNS_BOOL = boolColumns;

        mValues = new ContentValues();
        mChangedValues = new ContentValues();
    }

    protected abstract Uri getBaseUri();

    @SuppressWarnings("unchecked")
    private void init(Cursor cursor, boolean ignoreNotExist) {
        Set set = COLUMNS_STR;
        if(set != null) {
            int index;
            for(Iterator i = set.iterator(); i.hasNext();) {
                String name = (String)i.next();
                index = cursor.getColumnIndex(name);
                if(index >= 0 || !ignoreNotExist)
                    mValues.put(name, cursor.getString(index));
            }

        }

        set = COLUMNS_LONG;
        if(set != null) {
            int index;
            for(Iterator i = set.iterator(); i.hasNext();) {
                String name = (String)i.next();
                index = cursor.getColumnIndex(name);
                if(index >= 0 || !ignoreNotExist)
                    mValues.put(name, Long.valueOf(cursor.getLong(index)));
            }
        }

        set = COLUMNS_INT;
        if(set != null) {
            int index;
            for(Iterator i = set.iterator(); i.hasNext();) {
                String name = (String)i.next();
                index = cursor.getColumnIndex(name);
                if(index >= 0 || !ignoreNotExist)
                    mValues.put(name, Integer.valueOf(cursor.getInt(index)));
            }

        }

        set = COLUMNS_BOOL;
        if(set != null) {
            int index;
            for(Iterator i = set.iterator(); i.hasNext();) {
                String name = (String)i.next();
                index = cursor.getColumnIndex(name);
                if(index >= 0 || !ignoreNotExist)
                    mValues.put(name, Integer.valueOf(cursor.getInt(index) != 0 ? 1 : 0));
            }

        }
    }

    public void commitChange(ContentResolver resolver) {
        if(!needCommitChange())
            return;

        // A null Uri (id of 0 or less) means the row has no database id yet, so it is inserted;
        // otherwise only the pending columns are updated.
        Uri uri = getUri();
        if(uri == null){
            uri = resolver.insert(getBaseUri(), mChangedValues);
            if(uri != null){
                setInt(_ID, (int)ContentUris.parseId(uri));
            }
        }else{
            resolver.update(uri, mChangedValues, null, null);
        }
        // Runs after both insert and update, so the object reflects what was written whether or
        // not the resolver reported success.
        mValues.putAll(mChangedValues);
        mChangedValues.clear();
    }

    public void delete(ContentResolver resolver) {
        Uri uri = getUri();
        if(uri != null){
            resolver.delete(uri, null, null);
        }
    }

    public Object get(String key) {
        return mChangedValues.containsKey(key) ? mChangedValues.get(key) : mValues.get(key);
    }

    /**
     * Merges loaded and pending values into a new copy, with pending values winning; with commit
     * true the pending values are also folded in, as commitChange does but without touching the
     * provider.
     */
    public ContentValues getAllValues(boolean withID, boolean commit) {
        ContentValues values = new ContentValues(mValues);
        values.putAll(mChangedValues);
        if(commit){
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
        if(!withID){
            values.remove(_ID);
        }
        return values;
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public int getId() {
        return getInt(_ID);
    }

    public int getInt(String key) {
        Integer value;
        if(mChangedValues.containsKey(key))
            value = mChangedValues.getAsInteger(key);
        else
            value = mValues.getAsInteger(key);
        // Returns -1 when the key is absent or its value cannot be read as an Integer, so -1
        // cannot be told apart from a stored -1.
        return value != null ? value.intValue() : -1;
    }

    public long getLong(String key) {
        Long value;
        if(mChangedValues.containsKey(key))
            value = mChangedValues.getAsLong(key);
        else
            value = mValues.getAsLong(key);
        return value != null ? value.longValue() : -1L;
    }

    public String getString(String key) {
        return mChangedValues.containsKey(key) ? mChangedValues.getAsString(key) : mValues.getAsString(key);
    }

    /**
     * Copies only the pending edits; with commit true they are also moved into mValues, so
     * needCommitChange turns false without any provider call.
     */
    public ContentValues getUncommitedValues(boolean commit) {
        ContentValues values = new ContentValues(mChangedValues);
        if(commit){
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
        return values;
    }

    public Uri getUri() {
		int id = getId();
        // Ids of 0 and -1 (missing) both give null, which the other methods treat as "not stored
        // yet".
        return id > 0 ? ContentUris.withAppendedId(getBaseUri(), id) : null;
    }

    public boolean needCommitChange() {
        return mChangedValues.size() > 0;
    }

    public void reload(ContentResolver resolver, boolean clearChanges) {
        Uri uri = getUri();
        if(uri == null){
            if(clearChanges){
                mChangedValues.clear();
            }
        }else{
            Cursor cursor = null;
            try{
                cursor = resolver.query(uri, null, null, null, null);
                // If the row no longer exists, the loaded _ID is removed, so getId falls back to
                // any pending _ID or -1 and the next commit inserts.
                if(cursor.moveToFirst()){
                    reload(cursor, clearChanges);
                    return;
                }
                mValues.remove(_ID);
                if(clearChanges){
                    mChangedValues.clear();
                }
            }finally{
                if(cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Refreshes from a cursor already on a row, ignoring a null cursor or a row whose _ID differs
     * from the current positive id.
     */
    public void reload(Cursor cursor, boolean clearChanges) {
        int value = getId();
        if(cursor == null || value > 0 && value != cursor.getInt(cursor.getColumnIndexOrThrow(_ID))){
            if(clearChanges){
                mChangedValues.clear();
            }
            return;
        }
        init(cursor, mIgnoreNotExist);
        if(clearChanges){
            mChangedValues.clear();
        }else{
            // Drops pending edits that now equal the freshly loaded value; for example a pending
            // title "A" is removed when the reloaded row already has "A".
            HashSet invalideKeys = new HashSet();
            String key;
            Object valueObject;
            for(Iterator i = mChangedValues.valueSet().iterator(); i.hasNext();){
                Map.Entry entry = (Map.Entry)i.next();
                key = (String)entry.getKey();
                valueObject = entry.getValue();
                if(LangUtils.equals(valueObject, mValues.get(key))){
                    invalideKeys.add(key);
                }
            }

            for(Iterator i = invalideKeys.iterator(); i.hasNext();)
                mChangedValues.remove((String)i.next());
        }
    }

    protected void setBoolean(String key, Boolean value) {
        if(TextUtils.isEmpty(key) || COLUMNS_BOOL != null && !COLUMNS_BOOL.contains(key)){
            throw new IllegalArgumentException(key + " is not a bool column.");
        }
        _setInt(key, value ? 1 : 0);
    }

    protected void setInt(String key, int value) {
        if(TextUtils.isEmpty(key) || COLUMNS_INT != null && !COLUMNS_INT.contains(key)){
            throw new IllegalArgumentException(key + " is not a int column.");
        }
        _setInt(key, value);
    }

    /**
     * Compares with the loaded value, not the pending one, so setting 5 and then back to the
     * loaded 3 leaves no pending change.
     */
    private final void _setInt(String key, int value) {
        Integer exist = mValues.getAsInteger(key);
        if (LangUtils.equals(exist, value)) {
            mChangedValues.remove(key);
            return;
        }
        mChangedValues.put(key, value);
    }

    protected void setLong(String key, long value) {
        if(TextUtils.isEmpty(key) || COLUMNS_LONG != null && !COLUMNS_LONG.contains(key)){
            throw new IllegalArgumentException(key + " is not a long column.");
        }

        Long exist = mValues.getAsLong(key);
        if (LangUtils.equals(exist, value)) {
            mChangedValues.remove(key);
            return;
        }
        mChangedValues.put(key, value);
    }

    /**
     * Unlike the other setters this one is public; a null value is compared and stored like any
     * other.
     */
    public void setString(String key, String value) {
        if(TextUtils.isEmpty(key) || COLUMNS_STR != null && !COLUMNS_STR.contains(key)){
            throw new IllegalArgumentException(key + " is not a String column.");
        }

        String extist = mValues.getAsString(key);
        if (LangUtils.equals(extist, value)) {
            mChangedValues.remove(key);
            return;
        }
        mChangedValues.put(key, value);
    }
}
