package com.sybedor.kss.transfer.util;

/**
 * A parsed result that holds resources to give back once read.
 */
public interface Releasable {
    void release();
}
