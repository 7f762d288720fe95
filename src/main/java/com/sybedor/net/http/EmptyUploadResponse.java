/*
 * Shared placeholder UploadFile that reports FileExisted with zero chunks and null data, used
 * where nothing is to be uploaded; getInstance creates it on the first call and returns the same
 * object after that.
 */
package com.sybedor.net.http;

import com.sybedor.transfer.core.UploadCheckResult;
import com.sybedor.transfer.core.UploadFile;

/**
 * Empty object for UploadFile, mean need nothing
 */
class EmptyUploadResponse implements UploadFile {
    
    static UploadFile instance = null;
    
    public static UploadFile getInstance() {
        if (instance == null) {
            instance = new EmptyUploadResponse();
        }
        return instance;
    }

    @Override
    public UploadCheckResult getCheckResult() {
        // Callers see the file as already present, which matches the zero chunk count below.
        return UploadCheckResult.FileExisted;
    }

    @Override
    public int getChunkCount() {
        return 0;
    }

    @Override
    public String getChunkHash(int index) {
        return null;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public String getChunkPath(int index) {
        return null;
    }

    @Override
    public byte[] getData() {
        return null;
    }

    @Override
    public boolean isChunkDone(int index) {
        return false;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public void markChunk(int index) {
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

}
