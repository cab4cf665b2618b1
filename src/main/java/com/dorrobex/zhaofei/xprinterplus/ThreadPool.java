package com.dorrobex.zhaofei.xprinterplus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared single-thread executor, so queued tasks run one at a time in the order given. After
 * stopThreadPool the next getInstantiation makes a new pool.
 */
public class ThreadPool {

    private static ThreadPool threadPool;
    private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder("ThreadPool"));

    private ThreadPool() {
    }

    public static synchronized ThreadPool getInstantiation() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void addSerialTask(Runnable task) {
        serialExecutor.execute(task);
    }

    public void stopThreadPool() {
        serialExecutor.shutdownNow();
        synchronized (ThreadPool.class) {
            if (threadPool == this) {
                threadPool = null;
            }
        }
    }
}
