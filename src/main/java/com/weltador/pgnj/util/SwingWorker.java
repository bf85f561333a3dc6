package com.weltador.pgnj.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event dispatch thread.
 */
public abstract class SwingWorker {
	private Object value;
	private Thread thread;

	/**
	 * The work done on the worker thread; its result is what get() returns.
	 */
	public abstract Object construct();

	/**
	 * Runs on the event dispatch thread once construct() has returned.
	 */
	public void finished() {
	}

	public void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				// Written here and read by get() after join(), which makes the write visible.
				value = construct();
				// Queued only after construct() returns. If construct() throws, finished() never
				// runs.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Waits for construct() to return and gives its value; null when the waiting thread is
	 * interrupted.
	 */
	public Object get() {
		Thread worker = thread;
		// Before start(), or when called on the worker itself, get() returns at once without
		// joining.
		if (worker != null && worker != Thread.currentThread()) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return value;
	}

	public void interrupt() {
		Thread worker = thread;
		if (worker != null)
			worker.interrupt();
	}
}
