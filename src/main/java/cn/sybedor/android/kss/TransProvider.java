/*
 * Serves the sybedor_trans table of sybedor_trans.db as a sub-provider of a host KssProvider. The
 * host obtains two consecutive match codes from registerMatch, collects the database helper
 * through registerSQLiteOpenHelper, and then routes each call here with its match code. Item URIs
 * ("trans/#") add an _id clause to the caller's selection. Queries register for the collection
 * URI, and every write that changes rows notifies that same URI, so observers of the collection
 * see item changes too.
 */
package cn.sybedor.android.kss;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.SparseArray;

import cn.sybedor.android.utils.DatabaseHelper;

import com.sybedor.log.Logger;

/**
 * Content provider for the sybedor_trans table. All writes notify the collection URI.
 */
public class TransProvider extends BaseSubProvider {
    
    private static final int DB_VERSION = 1;
    private static final String DATABASE = "sybedor_trans.db";
    private static final String LOG_TAG = "TransProvider";
    
    /**
     * The path segment used for URI matching, the content URI and the MIME types.
     */
    private static String CONTENT_NAME = "trans";
    /**
     * Built lazily from KssProvider.getAuthorityUri on first use.
     */
    private static Uri sContentUri;
    
    /**
     * One helper serves both match codes; it is created lazily and closed in shutdown.
     */
    private DatabaseHelper mOpenHelper;
    /**
     * Assigned in registerMatch, which must run before any method compares match codes.
     */
    private int  MATCH_TRANS;
    private int  MATCH_TRANS_ID;

    public static Uri getContentUri() {
        if (sContentUri == null) {            
            sContentUri = Uri.withAppendedPath(
                    KssProvider.getAuthorityUri(), CONTENT_NAME);           
        }
        return sContentUri;
    }
    
    public TransProvider(KssProvider host, String authority) {
        super(host, authority);
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray result) {
        //Open the database and create it if none existed        
        if (mOpenHelper == null) {
            // Created only on the first call, so repeated registration reuses the same helper.
            mOpenHelper = new DatabaseHelper(mContext, DATABASE, DB_VERSION,
                    TransItem.TABLE_BUILDER);
        }
        
        result.put(MATCH_TRANS, mOpenHelper);
        result.put(MATCH_TRANS_ID, mOpenHelper);
    }
    
    @Override
    protected int registerMatch(UriMatcher matcher, int startCode) {
        int matchStart = startCode;
        // Example: startCode 10 gives MATCH_TRANS 10 and MATCH_TRANS_ID 11; the returned 2 is the
        // number of codes consumed.
        MATCH_TRANS = matchStart++;
        MATCH_TRANS_ID = matchStart++;
                
        matcher.addURI(mAuthority, CONTENT_NAME, MATCH_TRANS);
        matcher.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_TRANS_ID);
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, 
            String[] projection, String selection, 
            String[] selectionArgs, String sortOrder) {

        String finalSelection = selection;       
        if (match == MATCH_TRANS_ID) {
            // Example: .../trans/5 with selection "state=1" becomes "(_id=5) AND (state=1)"; with
            // no selection, only "_id=5" is used.
            finalSelection = DatabaseUtils.concatenateWhere(
                    "_id=" + ContentUris.parseId(uri),
                    selection);            
        }
        
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("sybedor_trans");
        Cursor c = builder.query(db, projection, finalSelection, selectionArgs,
                null, null, sortOrder);
        // Registers on the collection URI rather than the query URI, matching what the writes
        // notify.
        c.setNotificationUri(mResolver, getContentUri());
        return c;
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    public String getType(Uri uri, int match) {
        String type = null;
        if (match == MATCH_TRANS) {
            // Example: authority "a.b" gives "vnd.android.cursor.dir/a.b.trans"; unmatched codes
            // return null.
            type = "vnd.android.cursor.dir/" + mAuthority + "." + CONTENT_NAME;            
        } else if (match == MATCH_TRANS_ID) {
            type = "vnd.android.cursor.item/" + mAuthority + "." + CONTENT_NAME;            
        }

        return type;
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        // Rows can be inserted only through the collection URI.
        if (match == MATCH_TRANS_ID) {
            throw new IllegalArgumentException("Not support insert for URI: " + uri);
        }
        
        long rowId = db.insert(
                "sybedor_trans", null, values);                
        Uri returnUri = null;
        // db.insert returns -1 on failure, so nothing is notified and null is returned; on
        // success, the new id is appended to the request URI.
        if (rowId > 0) {
            mResolver.notifyChange(getContentUri(), null, false);
            returnUri = ContentUris.withAppendedId(uri, rowId);
        }
        
        return returnUri;
    }
    
    /**
     * {@inheritDoc}
     */ 
    @Override
    protected boolean isSupportBulkInsert(int match) {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
        int numSuccess = 0;
        db.beginTransaction();
        try {            
            // The batch runs in one transaction: an SQLException rolls back every row and reports
            // 0, while rows that return -1 are only left out of the count.
            InsertHelper helper = new InsertHelper(db, "sybedor_trans");
            for (int i = 0; i < values.length; ++i) {
                if (helper.insert(values[i]) >= 0) {
                    numSuccess++;
                }
            }
            db.setTransactionSuccessful();        
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "bulkInsert", e);
            numSuccess = 0;
        } finally {
            db.endTransaction();
        }        
        // The whole batch sends a single notification.
        if (numSuccess > 0) {
            mResolver.notifyChange(getContentUri(), null, false);
        }
        
        return numSuccess;
    }    
    
    /**
     * {@inheritDoc}
     */   
    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs) {
        String finalSelection = selection;
        if (match == MATCH_TRANS_ID) {
            finalSelection = DatabaseUtils.concatenateWhere(
                    "_id=" + ContentUris.parseId(uri),
                    selection);
        }        

        
        int deleted = db.delete("sybedor_trans",
                finalSelection, selectionArgs);
        if (deleted > 0) {
            mResolver.notifyChange(getContentUri(), null, false);
        }

        return deleted;
    }
    
    /**
     * {@inheritDoc}
     */ 
    @Override 
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, 
            String selection, String[] selectionArgs) {
        int effectRows = 0;
        
        // Null or empty values return 0 without touching the database.
        if (values == null) {
            return effectRows;
        }
        ContentValues newValues = new ContentValues(values);        
        if (newValues.size() <= 0) {
            return effectRows;
        }
        
        String finalSelection = selection;
        if (match == MATCH_TRANS_ID) {
            finalSelection = DatabaseUtils.concatenateWhere(
                    "_id=" + ContentUris.parseId(uri),
                    selection);
        } 

        effectRows = db.update("sybedor_trans",
                newValues, finalSelection, selectionArgs);
        
        if (effectRows > 0) {
            mResolver.notifyChange(getContentUri(), null, false);
        }
        
        return effectRows;
    }
    
    
    @Override
    protected void shutdown() {
        // After this, the next registerSQLiteOpenHelper call creates a new helper.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }
}
