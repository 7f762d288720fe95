/*
 * Counts transferred bytes and passes the running total to a ChunkValidator; a false answer marks
 * the transfer cancelled, which BlockDownloader checks after each write.
 */
package com.sybedor.kss;

import com.sybedor.transfer.core.ChunkList;
import com.sybedor.transfer.core.ChunkSource;
import com.sybedor.transfer.core.ChunkValidator;

/**
 * Reports the total transfer progress to the listener.
 */
class ProgressTracker  {
    private ChunkValidator listener = null;
    
    private boolean cancelled = false;
    private int downloaded = 0;
    private int total = 0;
    private int lastReported = 0;
    private int reportInterval = 0; 

    /**
     * increase `transfered size, and send update message
     * @param value
     */
    public void addProgress(int value) {
        if (listener == null || value < 1) {
            return;
        }

        downloaded += value;
        // Reports at the total or every reportInterval bytes: with lastReported 0 and 4096-byte
        // steps, the fourth call (16384) reports.
        if (downloaded >= total || downloaded - lastReported >= (reportInterval)) {
            cancelled = !listener.validate(downloaded, total);
            lastReported = downloaded;
        }
    }


    /**
     * Starts from the bytes the source already holds, so resumed transfers report totals that
     * include them.
     */
    public void resetFrom(ChunkSource source) {
        cancelled = false;
        downloaded = source.available();
        lastReported = downloaded;
    }


    public void init(ChunkList info, ChunkValidator listener) {
        // A null list leaves the listener and counters as they were.
        if (info == null) {
            return;
        }

        this.listener = listener;
        cancelled = false;
        downloaded = 0;
        // For DownloadResponse this is the sum of the block sizes.
        total = info.getVersion();
        lastReported = 0;
        reportInterval = 16000;
    }

    /**
     * @return the cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
