package com.nortetix.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread made by a {@link MyThreadFactory}. It tells its listeners when its work starts and
 * finishes, and lets the factory know when it is interrupted.
 */
public class CustomThread extends Thread {
	private final MyThreadFactory factory;
	private final List<ThreadListener> listeners = new CopyOnWriteArrayList<>();

	public CustomThread( MyThreadFactory factory, Runnable target, String name ) {
		super( factory.group, target, name );
		this.factory = factory;
	}

	public void addThreadListener( ThreadListener listener ) {
		listeners.add( listener );
	}

	@Override
	public void run() {
		for( ThreadListener listener : listeners ) listener.threadStarted( this );
		Throwable failure = null;
		try {
			super.run();
		} catch( RuntimeException | Error e ) {
			failure = e;
			throw e;
		} finally {
			for( ThreadListener listener : listeners ) listener.threadFinished( this, failure );
		}
	}

	@Override
	public void interrupt() {
		factory.interrupt( this );
		super.interrupt();
	}
}
