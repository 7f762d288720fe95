/*
 * Coordinates one sync job for a key, plus other tasks with the same key that attach beneath it as
 * a tree. Progress is a bitmask in doneFlags (bits 1, 2, 4, 8); propagateState sets each new bit
 * once, dispatches its effects (database commits, service reports, listener callbacks and
 * broadcasts through applyState) and passes the same mask to every child. run marks the start,
 * acquireApi either ends early from cache or yields an API handle, and collectChildren loads
 * sub-tasks whose completions, seen in onComplete, finish this task once all have reported.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Future;

import org.apache.http.util.LangUtils;

public abstract class SyncTask implements KssCompleteListener, Runnable {

    /**
     * Set on the first collectChildren call so children load at most once.
     */
    private boolean collected = false;
    protected boolean cached = false;
    private boolean skipped = false;
    private boolean cancelled = false;
    private boolean finished = false;
    /**
     * Bits recorded by needsSync when a requested sync is not allowed on the network; read via
     * hasFlag.
     */
    private int stateFlags = 0;
    
    protected final KssFileInfoService service;
    protected final Context context;
    protected final SyncFileHelper helper;
    protected final String key;
    protected final KssFileQuery params;
    protected final KssCompleteListener listener;
    protected final int requestFlags;
    protected DBTask dbTask;
    
    private NotifyMode mode;
    protected int syncState;
    /**
     * Starts at 1 in the constructor, so bit 1 counts as already done.
     */
    private int doneFlags;
    private Future future;
    
    private SyncTask parent;
    /**
     * Tasks attached through attachChild; they share this key and dbTask.
     */
    private LinkedList children;
    /**
     * Sub-tasks from loadChildren still pending; emptied by onComplete.
     */
    private final HashMap childrenByKey;
    
    protected Throwable error;
    
    protected abstract boolean canAccept(SyncTask t);
    
    public SyncTask(KssFileInfoService service, String key,
            Uri notifyUri, KssCompleteListener listener, DBTask dbTask,
            int flags) {
        this.service = service;
        this.context = service.mService;
        this.helper = new SyncFileHelper(context);
        this.key = key;
        // Without a uri there are no params, so mode is AUTO and broadcastState sends nothing.
        this.params = notifyUri == null ? null : new KssFileQuery(notifyUri);
        this.listener = listener;
        this.doneFlags = 1;
        this.childrenByKey = new HashMap();
        this.dbTask = dbTask;
        this.mode = params == null ? NotifyMode.AUTO : params.refreshMode;
        this.syncState = 0;
        this.requestFlags = flags;
    }

    /**
     * Returns null in two cases, so callers must check it: no refresh needed (marked cached, mask
     * 7 commits but leaves bit 8 unset) or no API for the key (error set, mask 15 finishes the
     * task). Only the cache check holds the lock; getApi runs outside it.
     */
    protected SybedorApi acquireApi() {
        SybedorApi api;
        synchronized (this) {
            if (!isRefreshNeeded()) {
                prepare();
                cached = true;
                propagateState(7, this);
                return null;
            }
        }
        api = service.getApi(key);
        if (api == null) {
            error = new SybedorException(20,
                    "Faied get API instance for " + key);
            propagateState(15, this);
        }
        return api;
    }
    /**
     * Reaches direct children only, not deeper descendants.
     */
    private synchronized void addFlags(int flags) {
        stateFlags |= flags;
        if (children != null) {
            for (Object child : children) {
                ((SyncTask) child).stateFlags |= flags;
            }
        }
    }

    private boolean isRefreshNeeded() {
        return (mode == NotifyMode.FORCE) || dbTask.isNeedRefresh();
    }
    protected boolean isShareMode() {
        return dbTask.isForShare();
    }
    /**
     * True when the parent chain reports a cached result, or this task is cached with no error.
     */
    boolean isCachedResult() {
        return (parent != null) && parent.isCachedResult()
                || (cached && error == null);
    }

    /**
     * Each bit is broadcast once, and a higher bit also marks the lower ones in syncState. Flag
     * bits map to broadcast states 1→0, 2→2, 4→1.
     */
    protected synchronized void applyState(int flags) {
        if (((flags & 1) != 0)
                && ((syncState & 1) == 0)) {
            syncState |= 1;
            broadcastState(0);
        }
        if (((flags & 2) != 0)
                && ((syncState & 2) == 0)) {
            syncState |= 1 | 2;
            broadcastState(2);
        }
        if (((flags & 4) != 0)
                && ((syncState & 4) == 0)) {
            syncState |= 4 | 2
                    | 1;
            broadcastState(1);
        }
    }
    /**
     * Mask 1 has no case and does nothing. Mask 4 reports a commit without finishing; mask 8
     * reports completion and sets finished, which cancel checks.
     */
    private synchronized void dispatchState(int flags) {
        switch (flags) {
        case 2:
            applyState(1);
            break;
        case 4:
            dbTask.commitEnd(context, isCachedResult());
            applyState(2);
            service.reportTask(this, false);
            if (listener != null) {
                listener.onComplete(this, false);
            }
            break;
        case 8:
            applyState(4);
            service.reportTask(this, true);
            if (listener != null) {
                listener.onComplete(this, true);
            }
            finished = true;
            break;
        }
    }
    /**
     * Example: run on a fresh task passes 3 while doneFlags is 1; bit 1 is skipped, bit 2
     * dispatches and broadcasts state 0, leaving doneFlags 3. Bit 8 from another caller goes to
     * onDependencyDone instead of finishing this task.
     */
    protected synchronized void propagateState(int flag, SyncTask caller) {
        // Only an exact match returns early; other masks still pass through to children.
        if (doneFlags == flag) {
            return;
        }
        if (((flag & 1) != 0)
                && ((doneFlags & 1) == 0)) {
            doneFlags |= 1;
            dispatchState(1);
        }
        if (((flag & 2) != 0)
                && ((doneFlags & 2) == 0)) {
            doneFlags |= 2;
            dispatchState(2);
        }
        if (((flag & 4) != 0)
                && ((doneFlags & 4) == 0)) {
            doneFlags |= 4;
            dispatchState(4);
        }
        if (((flag & 8) != 0)
                && ((doneFlags & 8) == 0)) {
            if (caller == this) {
                doneFlags |= 8;
                dispatchState(8);
            } else {
                onDependencyDone(caller);
            }
        }
        
        // Children receive this task as caller, so a bit 8 finishes them only if they are skipped.
        if (children != null) {
            for (Object child : children) {
                ((SyncTask) child).propagateState(flag, this);
            }
        }
    }
    protected void prepare() {
        // Sub class overwrite this.
    }
    protected void broadcastState(int state) {
        if (params == null || !params.notify) {
            return;
        }
        // Keeps state 2 for tasks that failed or used cached data.
        if (error == null
                && !cached
                && (state == 2)) {
            // State 2 is only broadcast for failed or cached tasks.
            return;
        }
        Intent in = new Intent(KssService.ACTION_SYNC);
        in.setData(params.uri);
        in.putExtra("state", state);
        if (error != null) {
            in.putExtra("error", error);
        }
        if (context != null) {
            context.sendBroadcast(in);
        }
    }
    protected void onDependencyDone(SyncTask task) {
        // Called when a linked task finishes; a skipped task finishes with it.
        if (isSkipped()) {
            // Set directly, since propagateState would route a non-self bit 8 back here.
            doneFlags |= 8;
            dispatchState(8);
        }
    }
    protected void markSkipped() {
        skipped = true;
    }
    protected boolean isSkipped() {
        return skipped;
    }
    protected boolean sameKey(SyncTask task) {
        return LangUtils.equals(key, task.key);
    }
    /**
     * Copies the parent's cached flag, and marks this task skipped when it can accept the parent.
     */
    protected void inheritFrom(SyncTask parent) {
        if (parent != null) {
            cached = parent.cached;
        }
        if ((parent != null) && canAccept(parent)) {
            markSkipped();
        }
    }

    /**
     * Returns false for itself or a different key, otherwise always true. When this task cannot
     * accept the new one, it goes to the first child that can, recursively.
     */
    synchronized boolean attachChild(SyncTask task) {
        if (task == this || !sameKey(task)) {
            return false;
        }
        if (children == null) {
            children = new LinkedList();
        }
        SyncTask target = this;
        if (!canAccept(task) && !children.isEmpty()) {
            for (Object child : children) {
                if (((SyncTask) child).canAccept(task)) {
                    target = (SyncTask) child;
                    break;
                }
            }
        }
        if (target != this) {
            target.attachChild(task);
        } else {
            task.parent = this;
            task.dbTask = dbTask;
            children.add(task);
            // Brings the new child up to the bits this task has already reached.
            task.propagateState(doneFlags, this);
        }
        // One force-refresh request upgrades the whole group, which makes isRefreshNeeded true.
        if (mode != NotifyMode.FORCE && task.params != null
                && task.params.refreshMode == NotifyMode.FORCE) {
            mode = NotifyMode.FORCE;
        }
        return true;
    }
    /**
     * Return null if no more task needed to child-task
     */
    public Collection collectChildren() {
        // A task with an error never loads children.
        if (collected || (error != null)) {
            return null;
        }
        
        collected = true;
        
        if (!needsSync()) {
            // Do not need sync.
            return null;
        }
        
        // Runs after the needsSync check, so skipping and cache inheritance apply only to tasks
        // that sync.
        inheritFrom(parent);
        
        Collection ret = loadChildren();
        if (ret != null) {
            Iterator itr = ret.iterator();
            while(itr.hasNext()) {
                SyncTask t = (SyncTask) itr.next();
                // Tasks with equal keys overwrite each other, so only one entry per key is
                // awaited.
                childrenByKey.put(t.getKey(), t);
            }
        }
        return ret;
    }
    public void setFailed() {
        propagateState(15, this);
    }
    public synchronized void setError(Throwable error) {
        this.error = error;
        propagateState(15, this);
    }
    public synchronized void setFuture(Future future) {
        this.future = future;
    }
    protected Runnable getRunnable() {
        return this;
    }
    protected synchronized boolean isCancelled() {
        return cancelled;
    }
    /**
     * Does nothing before setFuture. An unfinished task records a ThreadDeath error and finishes
     * with mask 15.
     */
    public synchronized void cancel() {
        if (future != null) {
            cancelled = true;
            future.cancel(true);
            if (!finished) {
                error = new ThreadDeath();
                propagateState(15, this);
            }
        }
    }
    /**
     * OR of this task's and its direct children's request flags.
     */
    public synchronized int combinedFlags() {
        int state = requestFlags;
        if (children != null) {
            for (Object child : children) {
                state |= ((SyncTask) child).requestFlags;
            }
        }
        return state;
    }
    protected int getDepth() {
        return (params == null) ? 0 : params.depth;
    }
    protected abstract Collection loadChildren();
    public abstract String getKey();
    /**
     * Bit 1 always syncs; bit 4 syncs when isSynced with true is false and the network allows it;
     * otherwise bit 2 is checked. Example: depth 1 with part-sync depth 2 returns true, and depth
     * 2 returns false.
     */
    protected boolean needsSync() {
        int state = combinedFlags();
        if ((state & 1) != 0) {
            return true;
        }
        if ((state & 4) != 0) {
            if (!service.isSynced(isShareMode(), true)) {
                if (service.isNetAllowed(true)) {
                    return true;
                } else {
                    // Add not allowed error.
                    addFlags(4);
                }
            }
        }
        
        if ((state & 2) != 0) {
            if (!service.isSynced(isShareMode(), false)) {
                if (service.isNetAllowed(false)) {
                    return (service.getPartSyncDepth(isShareMode()) > getDepth());
                } else {
                    // Add not allowed error.
                    addFlags(2);
                }
            }
        }
        return false;
    }
    public boolean hasFlag(int flag) {
        return (stateFlags & flag) != 0;
    }

    /**
     * Keeps the first child error it sees, then removes that child's key.
     */
    @Override
    public void onComplete(SyncTask task, boolean finished) {
        // Commit notices are ignored; only a finished task counts here.
        if (!finished) {
            return;
        }
        
        String key = task.getKey();        
        if (error == null && task.error != null) {
            error = task.error;
        }
        
        childrenByKey.remove(key);
        
        // After the last pending child reports, this task finishes with mask 15.
        if (childrenByKey.isEmpty()) {
            propagateState(15, this);
        }
    }

    @Override
    public synchronized void run() {
        propagateState(3, this);
        dbTask.commitStart(context);
    }

}
