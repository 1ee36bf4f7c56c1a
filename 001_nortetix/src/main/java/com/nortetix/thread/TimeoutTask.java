/*
 * Runs work under a time limit in three ways: a Runnable on a new thread joined with a timeout, a
 * Callable on a single-thread executor whose future is awaited, and a Callable on the caller's own
 * thread while a daemon watcher waits on a shared lock until the deadline. Timeouts reach the
 * running thread as an interrupt, through the overridable onTimeout or through cancelling the
 * future.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class TimeoutTask {
	private static final Logger log = Logger.getLogger(TimeoutTask.class.getName());

	public TimeoutTask() {
	}

	/**
	 * A limit of zero or less joins without bound. On timeout the worker is only interrupted, so
	 * it may still be running when the TimeoutException reaches the caller.
	 */
	public final void doWithTimeout(final Runnable runnable, final int timeoutMilliseconds, String threadName) throws InterruptedException, TimeoutException {
		final Thread worker = new Thread(runnable, threadName);
		worker.start();
		try {
			if (timeoutMilliseconds <= 0) {
				worker.join();
			} else {
				worker.join(timeoutMilliseconds);
				if (worker.isAlive()) {
					onTimeout(worker);
					throw new TimeoutException("Timeout task '" + threadName + "' did not finish within " + timeoutMilliseconds + " milliseconds.");
				}
			}

		} catch (InterruptedException e) {
			// An interrupt of the waiting thread is passed on to the worker before the
			// InterruptedException is rethrown.
			worker.interrupt();
			throw e;
		}
	}

	public final <T> T doWithTimeout(final Callable<T> callable, final int timeoutMilliseconds, String threadName) throws InterruptedException, TimeoutException, ExecutionException {
		final ExecutorService executor = Executors.newSingleThreadExecutor(new MyThreadFactory(threadName, true));
		try {
			final Future<T> future = executor.submit(callable);
			if (timeoutMilliseconds <= 0) {
				return future.get();
			} else {
				try {
					return future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					// cancel(true) interrupts the task thread if it is still running, so an
					// abandoned callable is told to stop.
					future.cancel(true);
					throw e;
				} catch (InterruptedException e) {
					future.cancel(true);
					throw e;
				}
			}
		} finally {
			// Shutdown runs on every path, so the executor's thread can end once the task stops.
			executor.shutdown();
		}
	}

	public final <T> T doWithTimeoutSingleThreaded(Callable<T> callable, int timeoutMilliseconds) {
		return doWithTimeoutSingleThreaded(callable, timeoutMilliseconds, RuntimeException.class, RuntimeException.class);
	}

	public final <T, E1 extends Throwable> T doWithTimeoutSingleThreaded(Callable<T> callable, int timeoutMilliseconds,
	                                                                     Class<E1> exceptionClass1) throws E1 {
		return doWithTimeoutSingleThreaded(callable, timeoutMilliseconds, exceptionClass1, RuntimeException.class);
	}

	/**
	 * Unlike the other two methods, a limit of zero or less sets a deadline already passed, so the
	 * watcher interrupts the caller after its first one-millisecond wait if the call is still
	 * running.
	 */
	public final <T, E1 extends Throwable, E2 extends Throwable> T doWithTimeoutSingleThreaded(final Callable<T> callable, final int timeoutMilliseconds,
	                                                                                           final Class<E1> exceptionClass1, final Class<E2> exceptionClass2) throws E1, E2 {
		final Date timeoutDate = new Date(System.currentTimeMillis() + timeoutMilliseconds);
		final Object lock = new Object();
		final Thread mainThread = Thread.currentThread();
		// One-element arrays let the watcher and this method share flags; both are read and
		// written only while holding lock.
		final boolean[] finished = {false};    // Has call returned?
		final boolean[] timedOut = {false};    // Has the watcher called onTimeout?
		Thread timeoutThread = new Thread("Timeout thread will wait until " + timeoutDate.toString()) {
			@Override
			public void run() {
				try {
					synchronized (lock) {
						while (!finished[0]) {
							// Remaining time is recomputed after each wakeup: with a 500 ms limit
							// and a spurious wakeup at 200 ms, the next wait is 300 ms. The floor
							// of 1 avoids wait(0), which blocks until notified.
							long waitTime = Math.max(timeoutDate.getTime() - System.currentTimeMillis(), 1L);
							lock.wait(waitTime);   // Releases lock
							if (!finished[0] && System.currentTimeMillis() >= timeoutDate.getTime()) {
								log.warning("Main thread " + mainThread.getName() + " did not finish within timeout period of " + timeoutMilliseconds + "; will call onTimeout() method to interrupt it.");
								timedOut[0] = true;
								onTimeout(mainThread);
								break;
							}
						}
					}
				} catch (InterruptedException e) {
					log.warning("Timeout thread was interrupted; it will not trigger an interrupt() in the main thread");
				}
			}
		};
		timeoutThread.setDaemon(true);
		timeoutThread.setPriority(Thread.MIN_PRIORITY);
		timeoutThread.start();  // Start timeout thread

		try {
			return callable.call();
		} catch (Exception e) {
			// Exceptions matching either class are rethrown unchanged, checked ones included;
			// others go to ExceptionCoreUtils.rethrowUnchecked.
			if (exceptionClass1.isAssignableFrom(e.getClass())) {
				throw (E1) e;
			} else if (exceptionClass2.isAssignableFrom(e.getClass())) {
				throw (E1) e;
			} else {
				throw ExceptionCoreUtils.rethrowUnchecked(e);
			}
		} finally {
			// Because the watcher tests finished under the same lock, it cannot call onTimeout
			// once this block has run, and notifyAll lets it exit at once.
			synchronized (lock) {
				finished[0] = true;
				lock.notifyAll();
				if (timedOut[0]) {
					// The interrupt came from the watcher, so it is not left on the caller's thread.
					Thread.interrupted();
				}
			}
		}
	}

	/**
	 * This interrupts the worker thread.
	 * If work threads are implemented to respond to this, they should catch the thread interrupt exception and return from their method.
	 */
	protected void onTimeout(Thread worker) {
		worker.interrupt();
	}
}
