/*
 * Wraps a FlingManager as a Runnable whose run passes it to FlingManager.tick.
 */
package com.pv.utils;

final class FlingManagerRunnable implements Runnable {

	final FlingManager manager;

	FlingManagerRunnable(FlingManager manager) { this.manager = manager; }

	public final void run() {
		FlingManager.tick(manager);
	}
}
