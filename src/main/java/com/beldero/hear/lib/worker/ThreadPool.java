/*
 * Provides one shared cached thread pool whose threads are named ThreadPool#1, ThreadPool#2 and so
 * on. Idle threads are reused and, as in any cached pool, removed after 60 seconds.
 */
package com.beldero.hear.lib.worker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ThreadPool {

    private static long threadCounter;

    public static final Executor executor;

    static {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public synchronized Thread newThread(Runnable r) {
                threadCounter++;
                return new Thread(r, "ThreadPool#" + threadCounter);
            }
        });
    }
}
