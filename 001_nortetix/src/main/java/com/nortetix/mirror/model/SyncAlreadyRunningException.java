package com.nortetix.mirror.model;

/**
 * Thrown when a sync is requested while one is already running.
 */
public class SyncAlreadyRunningException extends Exception {

	public SyncAlreadyRunningException(String message){
		super(message);
	};
}
