/*
 * Pulls remote changes since a stored cursor, for either the own disk or the share area, and turns
 * the result into child sync tasks. run fetches the diff and keeps the child cursors plus, in
 * non-share mode, the next cursor. loadChildren then returns one KssFileInfoSyncTask per child
 * cursor exactly once. After that it returns root tasks: a full root listing when there is no
 * cursor or flag bit 1 is clear, or a follow-up CursorSyncTask when the service's stored cursor
 * differs. propagateState turns state 15 into 7 after children were expanded and saves the next
 * cursor on state 7.
 */
package cn.sybedor.android.kss;

import android.net.Uri;
import android.text.TextUtils;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.model.DeviceInfo;
import com.sybedor.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;

import org.apache.http.util.LangUtils;

public class CursorSyncTask extends SyncTask {
    /**
     * Set only in non-share mode from info.clientVersion; persisted when state 7 is propagated.
     */
    private String nextCursor;
    
    //cursor for query
    private final String cursor;
    protected final boolean share;
    
    private boolean completed;
    /**
     * Strings returned by helper.syncFiles; a non-empty list makes run hand the task back to the
     * service instead of completing.
     */
    private ArrayList childCursors;
    /**
     * Guards loadChildren so the child tasks are created only once.
     */
    private boolean childrenExpanded;
    public CursorSyncTask(KssFileInfoService service, String accountKey,
            String cursor, boolean share, Uri storeUri,
            KssCompleteListener listener, int syncMode) {
        super(service, accountKey, storeUri, listener,
                createTask(cursor, share), syncMode);
        this.cursor = cursor;
        childrenExpanded = false;
        completed = false;
        this.share = share;
    }
    
    /**
     * Builds the DBTask passed to the superclass: path "/", code 6 when share is true and 5
     * otherwise, carrying the cursor.
     */
    private static DBTask createTask(String cursor, boolean share) {
        return new DBTask("/",
                share ? 6 : 5, cursor);                
    }

    private Collection createChildCursorTasks() {
        ArrayList<SyncTask> out = new ArrayList<SyncTask>(childCursors.size());
        // Each child cursor becomes a query with NotifyMode.FORCE, with this task as listener and
        // the combined flags.
        for (String c:(ArrayList<String>) childCursors) {
            Uri storeUri = KssFileQuery.buildQueryUri(c, 0,
                    127, QueryType.ALL, 3,
                    -1, null, 0, 2,
                    null, NotifyMode.FORCE, false, -1, null);
            out.add(new KssFileInfoSyncTask(
                    service, key, storeUri, this, combinedFlags()));            
        }
        
        return out;
    }

    private Collection createRootTasks() {
        ArrayList<SyncTask> out = new ArrayList<SyncTask>();
        // A full listing is used when the cursor is empty or bit value 1 of requestFlags is clear;
        // flags 3 with a non-empty cursor take the else branch instead.
        if (TextUtils.isEmpty(cursor) || (requestFlags & 1) == 0) {
            if (share) {
                Uri storeUri = KssFileQuery.buildQueryUriWithMode(
                        KssFolder.getShareRoot(), 0, 127,
                        QueryType.ALL, 2, null);
                
                out.add(new KssFileInfoSyncTask(
                        service, key, storeUri, this, combinedFlags()));
            } else {
                Uri storeUri = KssFileQuery.buildQueryUriWithMode("/", 0,
                        127, QueryType.ALL,
                        1, null);                        
                
                out.add(new KssFileInfoSyncTask(
                        service, key, storeUri, this, combinedFlags()));                
            }
        } else {
            // Equal cursors mean nothing newer is known, so no task is added; otherwise a new
            // CursorSyncTask with a null store uri and mode 1 follows up.
            String remote = service.getCursor(share);
            if (!TextUtils.equals(remote, cursor)) {
                out.add(new CursorSyncTask(
                        service, key, remote, share, null, this, 1));
            }
        }
        return out;
    }
    
    @Override
    protected synchronized void propagateState(int state, SyncTask target) {        
        // Only after children were expanded and while completed is false is 15 rewritten to 7; the
        // state is always propagated with this as the target.
        if (state == 15 &&
                !completed && childrenExpanded) {
            state = 7;
        }
        
        super.propagateState(state, this);
        
        // Saved under share=false; in share mode nextCursor stays null, because run stores the
        // share cursor directly.
        if (state == 7) {
            //New cursor get success            
            if (!TextUtils.isEmpty(nextCursor)) {
                service.saveCursor(false, nextCursor);
            }
        }
    }
    
    @Override
    protected boolean sameKey(SyncTask o) {
        // Matches require the superclass key, the same cursor (null-equal via LangUtils) and the
        // same share flag; canAccept reuses this.
        if (super.sameKey(o)) {
            if(o != null && o instanceof CursorSyncTask){
                CursorSyncTask that = (CursorSyncTask) o;
                return LangUtils.equals(this.cursor, that.cursor) &&
                        this.share == that.share;
            }
        }
        
        return false;
    }

    @Override
    protected boolean canAccept(SyncTask o) {
        return sameKey(o);
    }    

    @Override
    public String getKey() {
        // Example: key "abc", share true, cursor "c1" gives "abc@true:c1".
        return key + "@" + share + ":" + cursor;
    }

    @Override
    protected Collection loadChildren() {
        // The first call after run with child cursors returns the child tasks; later calls fall
        // through to root tasks.
        if (!childrenExpanded
                && childCursors != null && !childCursors.isEmpty()) {
            Collection out = createChildCursorTasks();
            childrenExpanded = true;
            return out;
        }

        return createRootTasks();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that sameKey and getKey use.
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, key);
        hash = LangUtils.hashCode(hash, cursor);
        hash = LangUtils.hashCode(hash, share);

        return hash;
    }

    @Override
    protected boolean isShareMode() {
        return share;
    }
    
    @Override
    public void run() {
        DeviceInfo info = null;
        boolean syncDiskNeed = true;
        
        super.run();        
        
        // A null api returns without propagating any state or clearing the future.
        SybedorApi api = acquireApi();
        if (api == null) {
            return;
        }
        
        try {
            if (share) {
                info = api.getShareDiff(cursor);
                if (isCancelled()) {
                   syncDiskNeed = false;
                } else {
                   // With a non-empty cursor, share users are resolved first; a false result skips
                   // the child sync and leaves cached false.
                   if (!TextUtils.isEmpty(cursor)) {  
                       syncDiskNeed = helper.resolveShareUsers(context.getContentResolver(), 
                               info.accessType.children);
                       if (syncDiskNeed) {
                           childCursors = helper.syncFiles(info.accessType.children);
                       }
                   }
    
                   // The share cursor is saved at once, unlike the non-share cursor, which waits
                   // for state 7.
                   if (!TextUtils.isEmpty(info.platform)) {
                       service.saveCursor(true, info.platform);
                   }
                }
            } else {
                info = api.getSyncFiles(cursor, true);
                if (isCancelled()) {
                    syncDiskNeed = false;
                } else {
                    if (!TextUtils.isEmpty(cursor)) {
                        childCursors = helper.syncFiles(
                                info.accessType.children);
                    }
                
                    if (!TextUtils.isEmpty(info.clientVersion)) {
                        nextCursor = info.clientVersion;                    
                    }
                }
            }
            
            // Not reached on exception; otherwise false only when cancelled or when share users
            // needed no sync.
            cached = syncDiskNeed;
        } catch (Exception e) {
            error = e;
            Logger.warn("KssCursorSyncTask",
                    "Meet exception when sync file info by cursor", e);
        } finally {
            // With no child cursors, including after an exception or cancellation, the task
            // completes at once with state 7; otherwise it is reported to the service so its
            // children can be loaded.
            if (childCursors == null || childCursors.isEmpty()) {
                propagateState(7, this);
            } else {
                service.reportTask(this, false);
            }
            setFuture((Future) null);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(
                "KssCursorSyncTask{syncMode=");
        builder.append(requestFlags).append(" cursor=").append(cursor);
        builder.append(" share=").append(share).append("}");
        
        return builder.toString();
    }
}
