package com.dorrobex.sunmi.printer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs printer jobs off the caller's thread. One worker keeps jobs in the order they were queued,
 * so the rows of two print calls never interleave.
 */
public class ThreadPoolManager {

	private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

	private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "printer-jobs");
		t.setDaemon(true);
		return t;
	});

	public static ThreadPoolManager getInstance() {
		return INSTANCE;
	}

	public void executeTask(Runnable task) {
		pool.execute(task);
	}
}
