/*
 * Tracks transfer items by their _id in two places: a running SparseArray and an insertion-ordered
 * pending map, with one TransThread started per running item. Items marked direct_task start at
 * once in submitItem and raise maxRunning by one. They therefore take no slot from startPending,
 * which fills slots from the pending map, and removeTask, stopTask and the pause path of
 * submitItem lower maxRunning again when they drop a running direct item. Threads report byte
 * counts through onBytesTransferred, which turns them into kilobyte-per-second samples and logs an
 * averaged speed every 31 samples. removeTask deletes a pending download's temp file and cancels a
 * running thread outside the lock.
 */
package cn.sybedor.android.kss;

import android.util.SparseArray;

import com.sybedor.log.FailureType;
import com.sybedor.log.LogInfo;
import com.sybedor.log.LogKey;
import com.sybedor.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TransScheduler {
    /**
     * Slot limit for startPending, starting at four and raised by one per running direct item.
     * With two direct items running it is six, and since they also count in runningTasks, four
     * slots remain for pending items.
     */
    private int maxRunning = 4;
    /**
     * Keyed by _id; holds the items whose TransThread has been started.
     */
    private final SparseArray runningTasks = new SparseArray();
    /**
     * Insertion order decides which ready items startPending starts first.
     */
    private final LinkedHashMap pendingTasks = new LinkedHashMap();
    /**
     * Speed samples in KB/s per direction, emptied after each report.
     */
    private List uploadSpeeds = new ArrayList();
    private List downloadSpeeds = new ArrayList();
    /**
     * Byte totals per direction; the window fields hold the total and the time at the last reset,
     * and each speed sample is measured from that point.
     */
    private long uploadedBytes = 0;
    private long uploadWindowBytes = 0;
    private long uploadWindowTime = 0;
    private long downloadedBytes = 0;
    private long downloadWindowBytes = 0;
    private long downloadWindowTime = 0;
    /**
     * Handed to every TransThread this scheduler starts.
     */
    private final KssService service;

    public TransScheduler(KssService service) {
        this.service = service;
    }

    /**
     * Starts a new measuring window at the current time and total. The window time starts at 0, so
     * the first onBytesTransferred sees an interval over 30 s and only resets the window.
     */
    private void resetSpeedWindow(boolean isUpload) {
        if (isUpload) {
            uploadWindowTime = System.currentTimeMillis();
            uploadWindowBytes = uploadedBytes;
        } else {
            downloadWindowTime = System.currentTimeMillis();
            downloadWindowBytes = downloadedBytes;
        }
    }

    /**
     * On the 31st sample the mean of all 31 is computed. It is queued as a transSpeed log entry
     * only if the latest sample is above zero, and the list is emptied either way. For example, 31
     * samples summing to 3100 give an average of 100. The info line shows the latest sample, while
     * the queued entry carries the average.
     */
    private void recordSpeed(boolean isUpload, long speed) {
        List speeds = null;
        List allSpeeds = null;
        if (isUpload) {
            speeds = uploadSpeeds;
        } else {
            speeds = downloadSpeeds;
        }

        speeds.add(speed);
        if (speeds.size() > 30) {
            allSpeeds = speeds;
            long avgSpeed = 0;
            for (Iterator i = allSpeeds.iterator(); i.hasNext();) {

                long longValue = (Long) i.next();
                avgSpeed += longValue;
            }
            avgSpeed = avgSpeed / allSpeeds.size();
            String transType = isUpload ? "upload" : "download";
            if (speed > 0) {
                LogInfo logInfo = new LogInfo(FailureType.transSpeed);
                logInfo.put(LogKey.speed, avgSpeed + "");
                logInfo.put(LogKey.transType, transType);
                Logger.enqueueInfo(logInfo);
                Logger.info("TransHandler", transType + " report speed:" + speed + " kb/s");
            }
            allSpeeds.clear();
        }
    }

    /**
     * Drops the pending items without touching their files or any running thread.
     */
    synchronized void clearPending() {
        pendingTasks.clear();
    }

    /**
     * A pending item is removed first: a download's temp file is deleted, and the method returns
     * without looking at the running set. Otherwise a running item is removed under the lock, a
     * direct item gives back its extra slot, and the thread is cancelled after the lock is
     * released.
     */
    public void removeTask(int key) {
        TransItem item = null;
        synchronized (this) {
            item = (TransItem) pendingTasks.remove(key);
        }
        if (item != null) {
            if (item.getInt("task_type") == TransItem.TASK_DOWNLOAD) {
                File file = new File(item.getString("temp_path"));
                if (file.exists()) {
                    file.delete();
                }
            }
            return;
        }

        synchronized (this) {
            item = (TransItem) runningTasks.get(key);
            if (item != null) {
                runningTasks.remove(key);
                if (item.getBoolean("direct_task")) {
                    maxRunning--;
                }
            }
        }
        if (item != null) {
            // mExtra is the TransThread that stored itself there in its constructor; cancel clears
            // its active flag, so its next validate call returns false.
            TransThread t = item.mExtra;
            t.cancel();
        }
    }

    /**
     * An item that is not running has three outcomes: a ready direct item starts now, a ready
     * normal item is put into pending, and an item that is not ready is taken out of pending. For
     * an item already running, only a paused status with a live thread has an effect: the thread
     * is aborted and the entry dropped.
     */
    void submitItem(TransItem item) {
        if (item != null) {
            int key = item.getInt("_id");
            synchronized (this) {
                TransItem existItem = (TransItem) runningTasks.get(key);
                if (existItem == null) {
                    if (item.isReadyToStart()) {
                        if (item.getBoolean("direct_task")) {
                            runningTasks.put(key, item);
                            TransThread thread = new TransThread(item, service, this);
                            thread.start();
                            // Raising the limit keeps this direct thread from using a slot meant
                            // for pending items.
                            maxRunning++;
                        } else {
                            pendingTasks.put(key, item);
                        }
                    } else {
                        pendingTasks.remove(key);
                    }
                } else if (item.getInt("status") == TransItem.STATUS_PAUSED
                        && existItem.mExtra != null) {
                    TransThread t = existItem.mExtra;
                    // abort clears only active, so the thread's cancelled flag stays false and its
                    // onCancel takes the pause branch.
                    t.abort();
                    if (item.getBoolean("direct_task")) {
                        maxRunning--;
                    }
                    runningTasks.remove(key);
                }
            }
        }
    }

    /**
     * Adds the bytes to the direction's total and takes a sample once more than one second has
     * passed since the window began. An interval over 30 s is treated as idle and only restarts
     * the window.
     */
    synchronized void onBytesTransferred(boolean isUpload, long bytes) {
        if (isUpload) {
            uploadedBytes += bytes;
            long timeSeg = System.currentTimeMillis() - uploadWindowTime;
            if (timeSeg > 30 * 1000) {
                resetSpeedWindow(isUpload);
            } else if (timeSeg > 1000) {
                // Integer KB/s, truncated: 2,048,000 bytes over 2000 ms give
                // 2048000*1000/(1024*2000) = 1000.
                long kbSpeed = (uploadedBytes - uploadWindowBytes) * 1000 / (1024 * timeSeg);
                recordSpeed(isUpload, kbSpeed);
                resetSpeedWindow(isUpload);
            }
        } else {
            downloadedBytes += bytes;
            long timeSeg = System.currentTimeMillis() - downloadWindowTime;
            if (timeSeg > 30 * 1000) {
                resetSpeedWindow(isUpload);
            } else if (timeSeg > 1000) {
                long kbSpeed = (downloadedBytes - downloadWindowBytes) * 1000
                        / (1024 * timeSeg);
                recordSpeed(isUpload, kbSpeed);
                resetSpeedWindow(isUpload);
            }
        }
    }

    synchronized int runningCount() {
        return runningTasks.size();
    }

    /**
     * Also reached from each thread's onEnd, so it runs after normal completion too; an id that is
     * not running is ignored, and a direct item gives back its slot.
     */
    void stopTask(int key) {
        synchronized (this) {
            TransItem item = (TransItem) runningTasks.get(key);
            if (item != null) {
                runningTasks.remove(key);
                if (item.getBoolean("direct_task")) {
                    maxRunning--;
                }
                if (item.mExtra != null) {
                    TransThread t = item.mExtra;
                    t.abort();
                }
            }
        }
    }

    synchronized int pendingCount() {
        return pendingTasks.size();
    }

    /**
     * Starts ready items in insertion order until runningTasks reaches maxRunning or the keys run
     * out. Items that are not ready, or whose id is already running, stay pending.
     */
    synchronized void startPending() {
        TransItem item;
        Iterator i = pendingTasks.keySet().iterator();
        ArrayList started = new ArrayList();

        while (runningTasks.size() < maxRunning && i.hasNext()) {
            Integer key = (Integer) i.next();
            item = (TransItem) pendingTasks.get(key);
            if (item.isReadyToStart()) {
                if (runningTasks.get(key) == null) {
                    runningTasks.put(key, item);
                    TransThread thread = new TransThread(item, service, this);
                    thread.start();
                    started.add(key);
                }
            }
        }
        // Started keys are removed after the loop, because removing them from the map during the
        // keySet iteration would break the iterator.
        for (Iterator iterator = started.iterator(); iterator.hasNext(); ) {
            Integer key = (Integer) iterator.next();
            pendingTasks.remove(key);
        }
    }

}
