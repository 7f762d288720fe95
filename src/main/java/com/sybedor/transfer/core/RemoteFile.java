package com.sybedor.transfer.core;

/**
 * Remote file with an id, per-index ids and an int size.
 */
public interface RemoteFile {
	String getId();
	String getIdAt(int index);
	int getSize();
}
