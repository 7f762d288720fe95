package com.sybedor.transfer.core;

/**
 * Decides whether a chunk index passes, given its retry number.
 */
public interface ChunkValidator {
	boolean validate(int index, int nRetry);
}
