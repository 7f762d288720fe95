package com.sybedor.transfer.core;

/**
 * File being uploaded, with per-chunk path, hash, done flag and a marking method.
 */
public interface UploadFile {
	byte[] getData();
	int getChunkCount();
	int getRetryCount();
	UploadCheckResult getCheckResult();
	String getMimeType();
	String getFileName();
	String getChunkPath(int index);
	String getChunkHash(int index);
	boolean isChunkDone(int index);

    void markChunk(int index);
}
