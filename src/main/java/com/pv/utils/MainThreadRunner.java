package com.pv.utils;

import android.os.Handler;
import android.os.Looper;

//Utilities to simplify run things on the main/UI thread.
public final class MainThreadRunner {

	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	// Runs a runnable on the main thread. Returns when the runnable has executed, similar to using a Handler + synchronization.
	public static void runBlockingOnMainThread(final Runnable task) {
		// On the main thread it runs directly. Posting and then waiting from there would deadlock.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			task.run();
		} else {
			final Object lock = new Object();
			// The lock is held from before posting until wait() releases it, so notifyAll cannot
			// fire before the caller starts waiting. An interrupt returns early, possibly before
			// the task has run.
			synchronized (lock) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						synchronized (lock) {
							try {
								task.run();
							} finally {
								lock.notifyAll();
							}
						}
					}
				});
				try {
					lock.wait();
				} catch (InterruptedException ignored) {
				}
			}
		}
	}
}
