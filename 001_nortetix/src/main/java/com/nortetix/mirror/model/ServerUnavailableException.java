package com.nortetix.mirror.model;

/**
 * The database server (or its relay) cannot be reached.
 */
public class ServerUnavailableException extends Exception {

  public ServerUnavailableException(final String message) {
    super(message);
  }
}
