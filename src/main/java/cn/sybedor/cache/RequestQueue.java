/*
 * Tracks the pending ImageTasks for one image together with what has been loaded for it. While
 * value is null nothing is held, and needsLoad folds duplicate requests into the one already
 * queued. Once value is set, width, height and mode describe it, and needsLoad decides whether a
 * request is satisfied. drainMatching and remove take tasks out of the queue and hand back the
 * listeners to notify; most methods lock the queue itself.
 */
package cn.sybedor.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class RequestQueue extends Options{
    /**
     * Keyed and valued by ImageTask itself. Created lazily by put, putAll, or needsLoad while
     * value is null.
     */
    private HashMap requests;
    int width = -1,height = -1;
    int mode = -1;
    boolean loaded = false;

    /**
     * Returns null while nothing is held. With mode below 0 or above 1, only the tasks the held
     * result satisfies are removed and their listeners returned. With mode 0 or 1, every task is
     * released.
     */
    public synchronized HashSet drainMatching(){
        if(value == null || requests == null){
            return null;
        }
        
        HashSet loaders = new HashSet();
        if(mode > 1 || mode < 0){
            ArrayList result = new ArrayList();
            Set keySet = requests.keySet();
            
            for(Iterator it = keySet.iterator();it.hasNext();){
                ImageTask task = (ImageTask) it.next();
                if(!needsLoad(task)){
                    result.add(task);
                    loaders.addAll(task.callbacks);
                }
            }
            
            // Removal happens after the scan, because removing during the keySet iteration would
            // throw ConcurrentModificationException.
            for(Iterator it = result.iterator();it.hasNext();){
                ImageTask task = (ImageTask) it.next();
                requests.remove(task);
            }
        }else {
            Set keySet = requests.keySet();
            for(Iterator it = keySet.iterator();it.hasNext();){
                ImageTask task = (ImageTask) it.next();
                loaders.addAll(task.callbacks);
            }
            
            requests.clear();
        }
        
        return loaders;
    }

    /**
     * Copies only the descriptive fields; the pending requests here stay as they are.
     */
    public void copyFrom(RequestQueue progessQueue) {
        this.value = progessQueue.value;
        this.width = progessQueue.width;
        this.height = progessQueue.height;
        this.mode = progessQueue.mode;
        this.loaded = progessQueue.loaded;
    }

    public synchronized void put(ImageTask task) {
        if(requests == null){
            requests = new HashMap();
        }
        
        // An equal task already queued is replaced as the value, and the new task takes over its
        // listeners.
        ImageTask oldTask = (ImageTask) requests.put(task,task);
        if(oldTask != null){
            task.merge(oldTask);
        }
    }

    /**
     * Returns null while nothing is held and an empty set when the task is not queued. Otherwise
     * it returns the listeners of the removed task.
     */
    public synchronized HashSet remove(ImageTask task) {
        if(value == null || requests == null){
            return null;
        }
        
        HashSet loaders = new HashSet();
        
        ImageTask newTask = (ImageTask) requests.remove(task);
        if(newTask != null){
            loaders.addAll(newTask.callbacks);
        }
        
        return loaders;
    }

    public synchronized void putAll(RequestQueue progressQueue) {
        if(progressQueue != null){
            if(requests == null){
                requests = new HashMap();
            }
            
            // Also locks the source, so its map is not changed during the copy. Equal entries
            // already here are replaced, not merged.
            synchronized (progressQueue) {
                if(progressQueue.requests != null){
                    requests.putAll(progressQueue.requests);
                }    
            }
        }
    }

    public synchronized boolean needsLoad(ImageTask newTask) {
        boolean needLoad = false;
        
        // With nothing held, returns true only when no equal task is queued. Otherwise the queued
        // task absorbs the listeners of newTask. newTask itself is not stored here.
        if(value == null){
            if(requests == null){
                requests = new HashMap();
            }
            
            boolean notPioneer = false;
            ImageTask oldTask = (ImageTask) requests.get(newTask);
            if(oldTask != null){
                oldTask.merge(newTask);
                notPioneer = true;
            }
            
            needLoad = !notPioneer;
        }else {
            // Once something is held, a request with neither width nor height of at least 1 never
            // needs a load.
            if(newTask.width >= 1|| newTask.height >= 1){
                // Example: a held size of 200x100 is not big enough for a 300x50 request.
                // CENTER_CROP or FIT_XY reloads, since 200 < 300. CENTER or MATRIX reloads only
                // when mode > 1. Any other scale type is satisfied, because height 100 covers 50.
                boolean bigEnough = width >= newTask.width && height >= newTask.height;
                if(!bigEnough){
                    switch(newTask.scaleType){
                    case CENTER:
                    case MATRIX:
                        needLoad = mode > 1;
                        break;
                    case CENTER_CROP:
                    case FIT_XY:
                        needLoad =  width < newTask.width || height < newTask.height;
                        break;
                    default:
                        // one sufficient dimension is enough here
                        needLoad = !((newTask.width >= 1 && width >= newTask.width) 
                                || (newTask.height >=1 && height >= newTask.height));
                    }
                }
            }
        }
        return needLoad;
    }

}
