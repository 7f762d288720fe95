package com.sybedor.transfer.core;

/**
 * Describes a chunk list by path, count, version and per-index names.
 */
public interface ChunkList {
	String getPath();
	int getCount();
	int getVersion();
	IndexedNames getChunkInfo(int index);
}
