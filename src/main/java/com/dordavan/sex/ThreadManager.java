/*
 * Runs Runnables on two unbounded cached pools of daemon threads, built when the class loads and
 * never shut down. Callers hand in work only, and factory also names the threads of other
 * executors.
 */
package com.dordavan.sex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background threads: a pool for general work (such as StartActivity's guide loop) and a separate
 * pool for network work (uploads, posts), so neither waits behind the other.
 */
public class ThreadManager {

	private static final ExecutorService subThreadPool = Executors.newCachedThreadPool(factory("sub-thread"));

	private static final ExecutorService netWorkPool = Executors.newCachedThreadPool(factory("network-thread"));

	public static void executeOnSubThread(Runnable r) {
		subThreadPool.execute(r);
	}

	public static void executeOnNetWorkThread(Runnable r) {
		netWorkPool.execute(r);
	}

	/** Daemon threads of that name. */
	public static ThreadFactory factory(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				// A daemon thread does not hold the JVM open on exit.
				t.setDaemon(true);
				return t;
			}
		};
	}
}
