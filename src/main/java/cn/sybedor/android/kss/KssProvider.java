/*
 * A single content provider that routes each URI to one of six sub providers, each owning its own
 * tables. onCreate hands out consecutive UriMatcher codes to the sub providers, reserving code 0
 * for the "call" URI, and records per code the handling sub provider, its database helper and
 * whether it takes batches; call methods are routed by name. query, insertItem, update, delete and
 * getType look up the sub provider by code and pass it the matching database, while applyBatch
 * splits a batch between sub providers that batch themselves and the default path, then puts the
 * results back in request order.
 */
package cn.sybedor.android.kss;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

public class KssProvider extends BaseContentProvider {

    protected UriMatcher mUriMatcher;

    /**
     * Match code to sub provider, for every code a sub provider registered.
     */
    private SparseArray mProviderByMatch;
    /**
     * Match code to sub provider, for codes whose sub provider handles batches itself.
     */
    private SparseArray mBatchProviders;
    /**
     * Match code to database helper, filled by each sub provider; codes without a helper get a
     * null database.
     */
    private SparseArray mDbHelpers;
    /**
     * Call method name to the sub provider that listed it.
     */
    private HashMap mMethodProviders;

    private BaseSubProvider[] mSubProviders;

    /**
     * Builds the sub providers once and calls onCreate on each; later calls return the same array.
     */
    private BaseSubProvider[] createSubProviders(String authority) {
        if (mSubProviders == null) {
            mSubProviders = new BaseSubProvider[] {
                    new FileProvider(this, authority),
                    new SimpleSubProvider(this, authority, KssUser.class),
                    new KssShareUserProvider(this, authority),
                    new KssThumbProvider(this, authority),
                    new KssShareFolderProvider(this, authority),
                    new TransProvider(this, authority),
            };
            for (BaseSubProvider provider : mSubProviders)
                provider.onCreate();
        }
        return mSubProviders;
    }

    private static Uri authorityUri = null;
    private static Uri callUri = null;

    static Uri getAuthorityUri() {
        if (authorityUri == null) {
            authorityUri = Uri.parse(
                    ContentResolver.SCHEME_CONTENT + "://" + getAuthority());
        }
        return authorityUri;
    }

    public static Uri getCallUri() {
        if (callUri == null) {
            callUri = Uri.withAppendedPath(getAuthorityUri(), "call");
        }
        return callUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int match = mUriMatcher.match(uri);

        BaseSubProvider p = (BaseSubProvider) mProviderByMatch
                .get(match);
        if (p == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int result = 0;
        // Sub providers that do not support bulk insert fall back to the base class.
        if (!p.isSupportBulkInsert(match)) {
            result = super.bulkInsert(uri, values);
        } else {
            SQLiteOpenHelper dbh = (SQLiteOpenHelper) mDbHelpers.get(match);
            SQLiteDatabase db = dbh != null ? dbh.getWritableDatabase() : null;
            result = p.bulkInsert(db, match, uri, values);
        }
        return result;
    }

    @Override
    protected boolean isCallUri(Uri uri) {
        // Code 0 is reserved for the "call" path in onCreate.
        final int match = mUriMatcher.match(uri);
        return match == 0;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
            throws OperationApplicationException {
        ContentProviderResult[] result;
        // With no batch-capable sub provider, the whole batch takes the default path unchanged.
        if (mBatchProviders.size() <= 0) {
            result = super.applyBatch(ops);
        } else {
            // operations whose match has a batch-capable sub provider are grouped per match,
            // the rest go through the default path; results keep the original order
            int size = ops.size();
            // Each operation object is mapped to its position in the request, so the results of
            // every group can be written back to that slot.
            HashMap orderMap = new HashMap();
            ArrayList<ContentProviderOperation> other = new ArrayList();
            SparseArray<ArrayList> matchOpers = new SparseArray();

            for (int i = 0; i < size; i++) {
                ContentProviderOperation oper = ops.get(i);
                orderMap.put(oper, i);
                Uri uri = oper.getUri();
                final int match = mUriMatcher.match(uri);
                BaseSubProvider p = (BaseSubProvider) mBatchProviders
                        .get(match);
                if (p == null) {
                    other.add(oper);
                } else {
                    ArrayList<ContentProviderOperation> sub = matchOpers.get(match);
                    if (sub == null) {
                        sub = new ArrayList();
                        matchOpers.put(match, sub);
                    }
                    sub.add(oper);
                }
            }

            result = new ContentProviderResult[size];

            int otherSize = other.size();
            // The default path runs first as one batch; each sub provider's group then runs as its
            // own batch, so there is no single transaction across groups.
            if (otherSize > 0) {
                ContentProviderResult[] subResult =
                        super.applyBatch(other);
                for (int i = 0; i < otherSize; i++) {
                    int index = (Integer)orderMap.get(other.get(i));
                    result[index] = subResult[i];
                }
            }
            int subSize = matchOpers.size();
            for (int i = 0; i < subSize; i++) {
                int key = matchOpers.keyAt(i);
                ArrayList<ContentProviderOperation> sub =
                        matchOpers.valueAt(i);
                BaseSubProvider p = (BaseSubProvider) mBatchProviders
                        .get(key);
                SQLiteOpenHelper dbh = (SQLiteOpenHelper) mDbHelpers.get(key);
                // The group gets a writable database when its code has a helper, else null.
                SQLiteDatabase db = dbh != null ? dbh.getWritableDatabase()
                        : null;
                ContentProviderResult[] subResult =
                        p.applyBatch(db, key, sub);
                int sz = sub.size();
                for (int j = 0; j < sz; j++) {
                    int index = (Integer)orderMap.get(sub.get(j));
                    result[index] = subResult[j];
                }
            }
        }
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A name no sub provider declared throws.
        BaseSubProvider p = (BaseSubProvider) mMethodProviders.get(method);
        if (p == null) {
            throw new IllegalArgumentException("Unknown method: " + method);
        }
        return p.call(method, arg, extras);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = mUriMatcher.match(uri);

        BaseSubProvider p = (BaseSubProvider) mProviderByMatch
                .get(match);
        if (p == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteOpenHelper dbh = (SQLiteOpenHelper) mDbHelpers.get(match);
        // Writable database for the matched code, or null when no helper is registered for it.
        SQLiteDatabase db = dbh != null ? dbh.getWritableDatabase() : null;
        return p.delete(
                db, match, uri, selection, selectionArgs);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases sub providers and database helpers when the provider is collected.
        shutdown();
        super.finalize();
    }

    @Override
    public String getType(Uri uri) {
        final int match = mUriMatcher.match(uri);

        BaseSubProvider p = (BaseSubProvider) mProviderByMatch
                .get(match);
        if (p == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return p.getType(uri, match);
    }

    @Override
    public boolean onCreate() {
        // The routing maps are rebuilt on every call, but the matcher and sub providers are
        // created only once.
        mProviderByMatch = new SparseArray();
        mBatchProviders = new SparseArray();
        mDbHelpers = new SparseArray();
        mMethodProviders = new HashMap();

        final String authority = getAuthority();
        BaseSubProvider[] subProviders = createSubProviders(authority);

        if (mUriMatcher == null) {
            mUriMatcher = new UriMatcher(-1);
            mUriMatcher.addURI(authority, "call", 0);
            // Sub providers claim consecutive codes from 1: if the first registers 3 it owns 1 to
            // 3 and the next starts at 4; a sub provider returning 0 claims none.
            int index = 1;

            for (BaseSubProvider p : subProviders) {
                int size = p.registerMatch(mUriMatcher, index);
                if (size > 0) {
                    for (int i = index, end = index + size;
                            i < end; i++) {
                        mProviderByMatch.put(i, p);
                    }
                    index += size;
                }
            }
        }

        for (BaseSubProvider p : subProviders) {
            p.registerSQLiteOpenHelper(mDbHelpers);
            // A later sub provider that lists the same method name or batch code replaces the
            // earlier one.
            String[] methods = p.getCallMathed();
            if (methods != null) {
                for (String method : methods) {
                    mMethodProviders.put(method, p);
                }
            }
            int[] batchs = p.getMatchForApplyBatch();
            if (batchs != null) {
                for (int match : batchs) {
                    mBatchProviders.put(match, p);
                }
            }
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final int match = mUriMatcher.match(uri);

        BaseSubProvider p = (BaseSubProvider) mProviderByMatch
                .get(match);
        if (p == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteOpenHelper dbh = (SQLiteOpenHelper) mDbHelpers.get(match);
        // Queries get a readable database; every other operation asks for a writable one.
        SQLiteDatabase db = dbh != null ? dbh.getReadableDatabase() : null;
        return p.query(
                db, match, uri, projection,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public void shutdown() {
        // Sub providers are shut down before the helpers are closed; the matcher and the
        // code-to-provider map are kept.
        if (mSubProviders != null) {
            for (BaseSubProvider p : mSubProviders)
                p.shutdown();
            mSubProviders = null;
        }
        if (mDbHelpers != null) {
            int size = mDbHelpers.size();
            for (int i = 0; i < size; i++) {
                SQLiteOpenHelper dbh = (SQLiteOpenHelper) mDbHelpers.valueAt(i);
                dbh.close();
            }
            mDbHelpers.clear();
            mDbHelpers = null;
        }
        if (mMethodProviders != null) {
            mMethodProviders.clear();
            mMethodProviders = null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        final int match = mUriMatcher.match(uri);

        BaseSubProvider p = (BaseSubProvider) mProviderByMatch
                .get(match);
        if (p == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteOpenHelper dbh = (SQLiteOpenHelper) mDbHelpers.get(match);
        SQLiteDatabase db = dbh != null ? dbh.getWritableDatabase() : null;
        return p.update(
                db, match, uri, values, selection, selectionArgs);
    }

    @Override
    public Uri insertItem(Uri uri, ContentValues values) {
        final int match = mUriMatcher.match(uri);

        BaseSubProvider p = (BaseSubProvider) mProviderByMatch
                .get(match);
        if (p == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteOpenHelper dbh = (SQLiteOpenHelper) mDbHelpers.get(match);
        SQLiteDatabase db = dbh != null ? dbh.getWritableDatabase() : null;
        return p.insert(
                db, match, uri, values);
    }
}
