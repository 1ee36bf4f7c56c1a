package com.nortetix.thread;

/**
 * Told when a {@link CustomThread} starts and finishes its work.
 */
public interface ThreadListener {

	void threadStarted( Thread thread );

	/**
	 * @param failure what ended the thread's work, or null when it returned normally.
	 */
	void threadFinished( Thread thread, Throwable failure );
}
