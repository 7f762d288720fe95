/*
 * Callable base that adds a package-visible args array field.
 */
package com.sybedor.client;

import java.util.concurrent.Callable;

abstract class ParamsCallable
implements Callable {

    Object[] args;
}
