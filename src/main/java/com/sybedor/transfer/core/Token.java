package com.sybedor.transfer.core;

/**
 * An empty marker interface.
 */
public interface Token {
}
