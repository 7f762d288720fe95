/*
 * Creates pool threads named with a counter shared by every thread of this factory, starting at 1,
 * so the first thread is suffixed #1.
 */
package com.sybedor.client;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
        return new Thread(r, "PrioityAsyncTask #" + threadNumber.getAndIncrement());
    }
}
