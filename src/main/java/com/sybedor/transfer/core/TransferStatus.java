package com.sybedor.transfer.core;

/**
 * States passed to ChunkSource.setStatus.
 */
public enum TransferStatus {
	Completed,
	Interrupt,
	Transing,
	DataCorrupted;
}
