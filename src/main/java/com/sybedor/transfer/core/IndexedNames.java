package com.sybedor.transfer.core;

/**
 * Maps an integer index to a name string.
 */
public interface IndexedNames {
	String nameAt(int index);
}
