package com.sybedor.transfer.core;

import java.io.IOException;

/**
 * Source of chunk bytes that reports available bytes and takes a transfer status.
 */
public interface ChunkSource {
	void setStatus(TransferStatus status);
	int available();
	int read(byte[] buffer, int size) throws IOException;
}
